/*
 * Fetches files over HTTP into local paths, deciding whether to fetch by comparing a server
 * timestamp with the local file's last-modified time, and can unpack ZIP archives next to the
 * fetched file. getDateStamps asks the server for the stamps of many files in one request, and
 * doDownload then takes one record of that reply per file. doCopy fetches its own stamp for a
 * single file first. Both copy methods set the written file's time to the server stamp, so a later
 * run finds the times equal and skips it. No method throws: failures come back as a string
 * starting with "ERROR", and progress goes to Updater.dspMsg.
 */
package za.org.alvania.AppUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CopyURL {

    /**
     * Resolves a ZIP entry name against the directory prefix base and throws an IOException if the
     * canonical result is not under the canonical base, so names such as ../x cannot leave it. An
     * empty base stands for the working directory. base is joined to name without a separator, so
     * callers pass the archive path cut just after its last separator.
     */
    private static File zipTarget(String base, String name) throws IOException {
        File dir = new File(base.isEmpty() ? "." : base).getCanonicalFile();
        File target = new File(base + name).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling such as /a/bc does not count
        // as inside /a/b.
        if (!target.toPath().startsWith(dir.toPath())) {
            throw new IOException("Zip entry is outside the target directory: " + name);
        }
        return target;
    }

    /**
     * Returns the first reply line unchanged, which Updater splits into records separated by ";".
     * from must already hold a query string, since parameters are appended with "&". file_str is
     * URL-encoded because it carries commas and semicolons. Any failure, such as a bad URL or an
     * HTTP error, returns "ERROR: " plus the exception text.
     */
    public static String getDateStamps(String from, String file_str) {

        String inputLine;
        String s = "";

        try {
            Updater.dspMsg("Busy checking for latest versions of files....");
            URL url = new URL(from + "&p_last_updated=Y" + "&p_file_str="+URLEncoder.encode(file_str,"UTF-8"));

            URLConnection urlC = url.openConnection();
            urlC.setDoInput(true);
            // Turning caches off means a cached reply cannot report old timestamps.
            urlC.setUseCaches(false);

            BufferedReader myDis = new BufferedReader(new InputStreamReader(urlC.getInputStream()));
            // Only the first line of the response is used

            if ((inputLine = myDis.readLine()) != null) {
                s = inputLine;
            }

            myDis.close();
            Updater.dspMsg("....done" + System.lineSeparator());

            return s;

        } catch (Exception e) {

            return "ERROR: " + e.toString();

        }
    }

    /**
     * Downloads from into to when overwrite is "Y", when to is missing, or when the date before
     * the first comma of file_str differs from to's last-modified time. filename is used only in
     * messages. Returns "UPDATED: " with the server date (empty when forced), "NOT UPDATED: " with
     * the local file's formatted time, or "ERROR: " with the exception.
     */
    public static String doDownload(String filename, String from, String to, String file_str, String overwrite, boolean extractZip) {
        String fileDateStr = "";
        String dateStr = "";
        // kk is the hour from 1 to 24. The same pattern parses the server stamp and formats the
        // local time that is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
        Date fDate;

        try {
            boolean doDownload = false;

            if (overwrite.equals("Y")) {
                doDownload = true;
                // No server date is read when forced, so the file is stamped with the current
                // time.
                fDate = new Date();

            } else {
                Updater.dspMsg("Busy checking for latest version of " + to + ".." + System.lineSeparator());
  
                // If file_str has no comma, indexOf returns -1, substring throws, and the result
                // is the ERROR return.
                dateStr = file_str.substring(0, file_str.indexOf(","));
                fDate = sdf.parse(dateStr);

                File f = new File(to);
                if (f.exists()) {
                    Date tDate = new Date(f.lastModified());
                    fileDateStr = sdf.format(tDate);
                    // compareTo is exact to the millisecond, so a local file that is older or
                    // newer both cause a download.
                    if (fDate.compareTo(tDate) != 0) {
                        doDownload = true;
                    }
                } else {
                    doDownload = true;
                }
            }

            if (doDownload == true) {
                URL url = new URL(from);

                URLConnection urlC = url.openConnection();


                InputStream is = new BufferedInputStream(urlC.getInputStream());


                System.out.flush();
                byte[] buffer = new byte[256 * 1024];
                int nread = 0;

                // FileOutputStream truncates to. If the transfer fails partway, setLastModified is
                // skipped, so the partial file's time will not match and the next run downloads it
                // again.
                OutputStream os = new FileOutputStream(to);
                BufferedOutputStream bos = new BufferedOutputStream(os);


                int count = 0;
                Updater.dspMsg("...Downloading " + filename + "...." + System.lineSeparator());
                int loop_cnt = 0;
                while ((nread = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, nread);
                    count = count + nread;
                    // Progress shows on reads 0, 50, 100 and so on. Each read returns up to 256
                    // KiB but often fewer, so the byte gap between messages varies.
                    if (loop_cnt % 50 == 0) {
                        Updater.dspMsg("..." + count + " Bytes downloaded." + System.lineSeparator());
                    }
                    loop_cnt = loop_cnt + 1;
                }

                is.close();
                bos.flush();
                os.close();

                File f1 = new File(to);
                // Setting the time to the server stamp is what makes the next run's comparison
                // equal.
                f1.setLastModified(fDate.getTime());
                Updater.dspMsg("..." + count + " byte(s) copied successfully" + System.lineSeparator());

                // ".zip" can match anywhere in the path, not only at its end.
                if (to.indexOf(".zip") > -1 && extractZip==true) {
                    int BUFFER = 2048;
                    BufferedOutputStream dest = null;

                    FileInputStream fis = new FileInputStream(to);
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        if (entry.isDirectory()) {
                            // dir_str is only for the message; the directory actually created
                            // comes from zipTarget.
                            String dir_str = to.substring(0, to.lastIndexOf(File.separator) + 1) + entry.getName();
                            Updater.dspMsg("Creating directory: " + dir_str + "...");
                            File dir = zipTarget(to.substring(0, to.lastIndexOf(File.separator) + 1), entry.getName());
                            dir.mkdirs();
                            Updater.dspMsg("done." + System.lineSeparator());
                        } else {
                            Updater.dspMsg("Extracting: " + entry + "...");

                            byte data[] = new byte[BUFFER];
                            FileOutputStream fos = new FileOutputStream(zipTarget(to.substring(0, to.lastIndexOf(File.separator) + 1), entry.getName()));
                            dest = new BufferedOutputStream(fos, BUFFER);

                            // count is reused as the length of each read; the byte total has
                            // already been printed above.
                            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            //flush the dest
                            dest.flush();
                            dest.close();
                            Updater.dspMsg("done." + System.lineSeparator());
                        }
                    }
                    zis.close();
                }

                return "UPDATED: " + dateStr;
            } else {
                Updater.dspMsg("....Latest Version." + System.lineSeparator());
                return "NOT UPDATED: " + fileDateStr;
            }
        } catch (Exception e) {
            System.err.println(e.toString());
            Updater.dspMsg(System.lineSeparator() + "ERROR: " + e.toString());
            return "ERROR: " + e.toString();
        }

    }

    
    
    /**
     * Makes the same decision and copy as doDownload, but for one file whose stamp it fetches
     * itself (from plus "&p_last_updated=Y"), taking the reply text before the first comma as the
     * date. Before checking, it creates the parent of to with mkdir, which makes only one level.
     * Errors print to stderr and return "ERROR: ..." without calling dspMsg.
     */
    public static String doCopy(String filename, String from, String to, String overwrite, boolean extractZip) {
        String fileDateStr = "";
        String dateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
        Date fDate;

        try {
            boolean doDownload = false;

            if (overwrite.equals("Y")) {
                doDownload = true;
                fDate = new Date();

            } else {
                Updater.dspMsg("Busy checking for latest version of " + to + ".." + System.lineSeparator());

                // If to has no File.separator, lastIndexOf returns -1, substring throws, and the
                // result is the ERROR string.
                String adir = to.substring(0, to.lastIndexOf(File.separator));
                new File(adir).mkdir();

                URL url = new URL(from + "&p_last_updated=Y");

                URLConnection urlC = url.openConnection();

                urlC.setDoInput(true);
                urlC.setUseCaches(false);

                String inputLine;
                BufferedReader myDis = new BufferedReader(new InputStreamReader(urlC.getInputStream()));
                // Only the first line of the response is used

                String s = "";
                if ((inputLine = myDis.readLine()) != null) {
                    s = inputLine;
                }

                myDis.close();
                Updater.dspMsg("...." + s + System.lineSeparator());

                // An empty reply, or one with no comma, throws here and becomes the ERROR return.
                dateStr = s.substring(0, s.indexOf(","));

                fDate = sdf.parse(dateStr);

                File f = new File(to);
                if (f.exists()) {
                    Date tDate = new Date(f.lastModified());
                    fileDateStr = sdf.format(tDate);
                    if (fDate.compareTo(tDate) != 0) {
                        doDownload = true;
                    }
                } else {
                    doDownload = true;
                }
            }

            if (doDownload == true) {
                URL url = new URL(from);

                URLConnection urlC = url.openConnection();


                InputStream is = new BufferedInputStream(urlC.getInputStream());


                System.out.flush();
                byte[] buffer = new byte[256 * 1024];
                int nread = 0;

                OutputStream os = new FileOutputStream(to);
                BufferedOutputStream bos = new BufferedOutputStream(os);


                int count = 0;
                Updater.dspMsg("...Downloading " + filename + "...." + System.lineSeparator());

                while ((nread = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, nread);
                    count = count + nread;
                }

                is.close();
                bos.flush();
                os.close();

                File f1 = new File(to);
                f1.setLastModified(fDate.getTime());
                Updater.dspMsg("..." + count + " byte(s) copied successfully" + System.lineSeparator());

                if (to.indexOf(".zip") > -1 && extractZip==true) {
                    int BUFFER = 2048;
                    BufferedOutputStream dest = null;

                    FileInputStream fis = new FileInputStream(to);
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        // Every entry is written as a file. Messages go to standard output, not to
                        // dspMsg.
                        System.out.println("Extracting: " + entry);

                        byte data[] = new byte[BUFFER];
                        // The base is cut after the last backslash only, so a path using "/" gives
                        // an empty base and entries resolve against the working directory.
                        FileOutputStream fos = new FileOutputStream(zipTarget(to.substring(0, to.lastIndexOf("\\") + 1), entry.getName()));
                        dest = new BufferedOutputStream(fos, BUFFER);

                        while ((count = zis.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }
                        //flush the dest
                        dest.flush();
                        dest.close();
                    }
                    zis.close();
                }

                return "UPDATED: " + dateStr;
            } else {
                Updater.dspMsg("....Latest Version." + System.lineSeparator());
                return "NOT UPDATED: " + fileDateStr;
            }
        } catch (Exception e) {
            System.err.println(e.toString());
            return "ERROR: " + e.toString();
        }

    }
    
    public static void main(String[] args) throws Exception {
    }
}
