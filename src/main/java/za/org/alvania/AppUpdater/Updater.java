/*
 * Runs an update at startup in a small undecorated window. The constructor reads BaseURL.settings
 * and AppUpdater64.settings to build the request URL and the UPDATER_INI value, then starts
 * RunTask on a worker thread. runUpdater fetches the updater ini file and jget64.jar with
 * CopyURL.doCopy and reads the ini's entries. It then asks the server for their stamps in one call
 * and fetches each changed file with CopyURL.doDownload, unpacking archives. Static fields carry
 * the URL, settings and log writer from the constructor to the worker, and the process exits when
 * the worker ends.
 */
package za.org.alvania.AppUpdater;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class Updater extends javax.swing.JFrame {

    /**
     * Passed as overwrite to every CopyURL call; only "Y" forces downloads.
     */
    static private String OVERWRITE = "N";
    /**
     * Base request URL that ends in the encoded p_terminal_id value; callers append further
     * "&name=value" parameters.
     */
    static private String URL = "";
    /**
     * Holds "REFERENCE,filename" from AppUpdater64.settings: the server reference code and the
     * local name of the ini that lists the files. null means the setting was not found.
     */
    static private String UPDATER_INI = null;
    static private String APP_NAME = null;
    static private String MSG_TEXT = "This could be a network issue.\nThe application may continue to load\nbut you may not have the latest version of the software";
    /**
     * Log writer in append mode, opened by runUpdater; before that, logMsg fails without effect.
     */
    static private FileWriter fw;

    /**
     * Runs runUpdater off the event thread, so the window can keep showing messages while
     * downloads block. done() then runs on the event thread, writes the last message, closes the
     * log and exits with status 0.
     */
    static class RunTask extends SwingWorker<Void, Void> {

        @Override
        public Void doInBackground() throws Exception {
            runUpdater();

            // Half-second pause before done() runs and the process exits.
            Thread.sleep(500);
            return null;
        }

        @Override
        public void done() {
            try {
                dspMsg("\nDone.\n");
                fw.close();
                System.exit(0);
            } catch (IOException ex) {
            }
        }

    }

    /**
     * Can be called from any thread. The console and log writes happen at once, but the text area
     * change is queued with invokeLater because Swing components are changed on the event thread.
     * jMsg is null until the first Updater is built, and then only the console and log get the
     * message.
     */
    public static void dspMsg(String msg) {
        System.out.println(msg);
        if (jMsg != null) {
            java.awt.EventQueue.invokeLater(new Runnable() {
                public void run() {
                    jMsg.append(msg);
                    // Moving the caret to the end keeps the newest text in view.
                    jMsg.setCaretPosition(jMsg.getDocument().getLength());
                }
            });
        }
        logMsg(msg);
    }

    /**
     * Puts a yyyy/MM/dd HH:mm:ss stamp in front of each message and flushes at once, so the log is
     * complete even after System.exit. Any exception, including fw not yet opened, is ignored.
     */
    public static void logMsg(String msg) {
        try {
            fw.write((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())) + " : " + msg);
            fw.flush();
        } catch (Exception e) {

        }
    }

    /**
     * The order is needed: the log opens first so dspMsg can log, and the ini is fetched before it
     * is read. A missing or failing UPDATER_INI exits with status 1, while a failed jget64.jar
     * copy only shows a dialog. Any other exception ends the run with one dialog.
     */
    public static void runUpdater() {

        try {

            // Opening with append true keeps the entries of earlier runs.
            fw = new FileWriter("AppUpdater.log", true);
            fw.write("");

            dspMsg(" " + System.lineSeparator());
            dspMsg("Started.." + System.lineSeparator());
            dspMsg("URL=" + URL + System.lineSeparator());

            //get updater ini file
            if (UPDATER_INI == null) {
                JOptionPane.showMessageDialog(null, "ERROR: No UPDATER_INI property found in the AppUpdater64.settings file.\n"
                                                  + "Please add UPDATER_INI=[REFERENCE_NAME],[filename.ini].\n"
                                                  + MSG_TEXT + ".\n", "ERROR...", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            // If UPDATER_INI has no comma, upd_split has one element and upd_split[1] throws into
            // the outer catch.
            String[] upd_split = UPDATER_INI.split(",");
            String ret = CopyURL.doCopy(upd_split[0], URL + "&p_reference_code=" + upd_split[0],
                    System.getProperty("user.dir") + System.getProperty("file.separator") + upd_split[1], OVERWRITE, false);

            // indexOf(...) == 0 tests that the result starts with ERROR.
            if (ret.indexOf("ERROR") == 0) {
                JOptionPane.showMessageDialog(null, "ERROR: Problems with the UPDATER_INI property in the AppUpdater64.settings file.\n"
                                                  + "Please add UPDATER_INI=[REFERENCE_NAME],[filename.ini].\n"
                                                  + MSG_TEXT + "\n" + ret, "ERROR...", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            ret = CopyURL.doCopy("jget64.jar", URL + "&p_reference_code=jget64.jar",
                    System.getProperty("user.dir") + System.getProperty("file.separator") + "jget64.jar", OVERWRITE, false);

            if (ret.indexOf("ERROR") == 0) {
                JOptionPane.showMessageDialog(null, "ERROR: " + ret, "ERROR...", JOptionPane.ERROR_MESSAGE);
            }

            //start reading ini file
            String ini = upd_split[1];
            // If loading fails, the dialog is shown and PROPS stays empty, so the FILE_STR trim
            // below throws into the outer catch.
            Properties PROPS = new Properties();
            try {
                FileInputStream sf
                        = new FileInputStream(ini);
                PROPS.load(sf);
                sf.close();
            } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(null, "ERROR: Could not find " + ini + " file\n" + MSG_TEXT + "\n",
                        "ERROR...", JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "ERROR: Problem opening the updater.ini file.\n" + MSG_TEXT, "ERROR...", JOptionPane.ERROR_MESSAGE);
            }

            // Keeps only the first two comma fields of each ini value and ignores the keys. For
            // example, values "a,b,c" and "d,e" give "a,b;d,e". The order is that of the
            // Properties enumeration, not of the file.
            Enumeration e = PROPS.propertyNames();
            String FILE_STR = "";
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String[] split = PROPS.getProperty(key).split(",");
                FILE_STR += split[0] + "," + split[1] + ";";
            }
            // Drops the trailing ";". When FILE_STR is empty, substring(0, -1) throws.
            FILE_STR = FILE_STR.substring(0, FILE_STR.length() - 1);
            System.out.println(FILE_STR);

            ret = CopyURL.getDateStamps(URL, FILE_STR);
            if (ret.indexOf("ERROR") == 0) {
                // The "&" and "%" replacements put parts of the exception text, which may contain
                // the request URL, on separate lines.
                JOptionPane.showMessageDialog(null, ret.replaceAll("&", "\n").replaceAll("%", "\n%"), "ERROR...", JOptionPane.ERROR_MESSAGE);
            } else {

                //Get individual files
                String files_str[] = ret.split(";");

                for (int i = 0; i < files_str.length; i++) {
                    System.out.println(files_str[i]);
                    String split[] = files_str[i].split(",");
                    try {

                        // On Windows, forward slashes from the server become backslashes so the
                        // separator checks below find them.
                        if (split[2].lastIndexOf("/") > -1 && File.separator.equals("\\")) {
                            split[2] = split[2].replace("/", "\\");
                        }
                        // Parent directories are needed only when the path has a directory part.
                        // mkdirs makes every missing level, relative to the working directory.
                        // Failures here are only logged, and the download is still tried.
                        if (split[2].lastIndexOf(File.separator) > -1) {
                            String newDir = split[2].substring(0, split[2].lastIndexOf(File.separator));

                            File path = new File(split[2]);
                            path.getParentFile().mkdirs();

                            dspMsg("Created directory " + newDir + System.lineSeparator());
                        } else {
                            System.out.println(split[2] + " ");
                        }
                    } catch (Exception ex) {
                        dspMsg("ERROR: mkdirs " + ex.toString() + "\n");
                    }

                    // The local target is user.dir plus the relative path, and ZIP extraction is
                    // on for these files.
                    ret = CopyURL.doDownload(split[2], URL + "&p_reference_code=" + split[1],
                            System.getProperty("user.dir") + System.getProperty("file.separator") + split[2], files_str[i], OVERWRITE, true);
                    if (ret.indexOf("ERROR") == 0) {
                        JOptionPane.showMessageDialog(null, ret.replaceAll("&", "\n").replaceAll("%", "\n%"), "ERROR...", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString() + "\n" + MSG_TEXT, "ERROR...", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Sizes the frame to at most 600x200, leaving 100 pixels of screen margin. A 1280x720 screen
     * gives 600x200, and a 500x250 one gives 400x150. RunTask starts even if AppUpdater64.settings
     * failed; runUpdater then finds UPDATER_INI null and exits.
     */
    public Updater() {
        initComponents();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        double width = screenSize.getWidth() - 100; //100 width padding
        double height = screenSize.getHeight() - 100; //100 height padding
        int w = Math.min((int) width, 600);
        int h = Math.min((int) height, 200);

        setBounds(0, 0, w, h);

        setLocationRelativeTo(null);


        getContentPane().setBackground(Color.WHITE);
        getRootPane().setBorder(javax.swing.BorderFactory.createMatteBorder(2, 2, 2, 2, new java.awt.Color(102, 153, 255)));

        // Overrides the bounds set in initComponents.
        jScrollPane1.setBounds(0, 30, 600, 165);
        jMsg.setEditable(false);
        // The close button is hidden; clicking the header image still exits.
        jButton1.setVisible(false);
        
        
        //Get Terminal id & URL
        
        String USERNAME = System.getProperty("user.name").toUpperCase();
        // The terminal id is the separator plus the upper-case user name: user "ab" on Windows
        // gives "\AB", which is URL-encoded as %5CAB.
        String TERMINAL_ID = System.getProperty("file.separator") + USERNAME;

        Properties PROPS = new Properties();
        Properties BASE_URL_PROPS = new Properties();
        try {
            //Read BaseURL.settings
            try (FileInputStream sfa =
               new FileInputStream("BaseURL.settings")) {
            BASE_URL_PROPS.load(sfa);

            URL = BASE_URL_PROPS.getProperty("URL") + "olwb_utils_docs.download?p_system=OAPPS&p_doc_type=OLWB&p_terminal_id=";
            } catch (FileNotFoundException e) {
            // A missing BaseURL.settings exits with status 1 before the window is shown.
            JOptionPane.showMessageDialog(null, "ERROR: Could not find BaseURL.settings file\n", "ERROR...", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            }
                    

             FileInputStream sf =
             new FileInputStream("AppUpdater64.settings");
             PROPS.load(sf);
             sf.close();

             // Runs only once AppUpdater64.settings has loaded. If loading fails, URL lacks the
             // terminal id, but UPDATER_INI is then null and runUpdater exits before using it.
             URL = URL + URLEncoder.encode(TERMINAL_ID,"UTF8");

             UPDATER_INI = PROPS.getProperty("UPDATER_INI");
             System.out.println("UPDATER_INI=" + UPDATER_INI);

             APP_NAME = PROPS.getProperty("APP_NAME");
             if (APP_NAME != null) {
             jLabel2.setText(APP_NAME + " Automatic Updater");
             }
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(null, "ERROR: Could not find AppUpdater64.settings file\n" + MSG_TEXT, "ERROR...", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "ERROR: Problem opening the AppUpdater64.settings file.\n" + MSG_TEXT, "ERROR...", JOptionPane.ERROR_MESSAGE);
        }



        RunTask doRunTask = new RunTask();

        doRunTask.execute();

    }

    /**
     * Uses a null layout, so every component is placed by absolute bounds. The frame has no title
     * bar and closing it exits the process.
     */
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jMsg = new javax.swing.JTextArea();
        jButton1 = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setBackground(Color.WHITE);
        setUndecorated(true);
        getContentPane().setLayout(null);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        jMsg.setColumns(20);
        jMsg.setRows(5);
        jScrollPane1.setViewportView(jMsg);

        getContentPane().add(jScrollPane1);
        jScrollPane1.setBounds(22, 30, 460, 240);

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/cancel.png"))); // NOI18N
        jButton1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton1MouseReleased(evt);
            }
        });
        getContentPane().add(jButton1);
        jButton1.setBounds(560, 0, 30, 25);

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/glass_lines.gif"))); // NOI18N
        jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jLabel1MouseReleased(evt);
            }
        });
        getContentPane().add(jLabel1);
        jLabel1.setBounds(420, 0, 140, 23);

        jLabel2.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14)); // NOI18N
        jLabel2.setForeground(new java.awt.Color(102, 102, 102));
        jLabel2.setText("jLabel2");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(10, 0, 390, 30);

        pack();
    }

    private void jButton1MouseReleased(java.awt.event.MouseEvent evt) {
        // Exits at once with status 0, even while a download is running.
        System.exit(0);
    }

    private void jLabel1MouseReleased(java.awt.event.MouseEvent evt) {
        // Exits at once with status 0, even while a download is running.
        System.exit(0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Nimbus is used if it is installed; otherwise the default look stays. Errors are only
            // logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(Updater.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(Updater.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(Updater.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Updater.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        System.out.println("About to run AppUpdater");
        // The frame is built and shown on the event thread, which in turn starts RunTask.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {

                new Updater().setVisible(true);

            }
        });
    }
    /**
     * Static so that the static code can reach it; the instance fills it in initComponents.
     */
    private static javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    /**
     * Static so that the static dspMsg can append to it; it is null until initComponents runs.
     */
    private static javax.swing.JTextArea jMsg;
    private javax.swing.JScrollPane jScrollPane1;

}
