/*
 * Runs each updater program as a user would: a separate JVM in a fresh client folder, against a
 * local document server started from stubs/DocServer.java, plus direct checks of CopyURL's
 * download rules. startStandIn fills a temporary docs folder, dates every document SERVED, starts
 * the server and waits until its port accepts connections. The static docs, port, base and server
 * fields are set there and shared by every test, so tests that change docs must put it back.
 * client() writes a BaseURL.settings that points each program at base, and run() starts a program
 * inside such a folder.
 */
package za.org.alvania.AppUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.org.alvania.jget.CaptureURL;

/** Runs each program as a user does, against the stand-in server of stubs/, and the download rules they rest on. */
public class AppUpdaterTest {

    private static final long SERVED = 1577934245000L; // the date of every served document
    private static final String BASEDIR = System.getProperty("basedir");
    /**
     * Folder the server serves; a document's reference code is its file name here.
     */
    private static File docs;
    private static int port;
    /**
     * Ends in /bbook/; client() writes it into every BaseURL.settings, and download() appends the
     * document query to it.
     */
    private static String base;
    private static Process server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        docs = Files.createTempDirectory("docs").toFile();
        // Each line is name=REFERENCE,client path, so the updater should fetch README.TXT into
        // docs/readme.txt and HELP.ZIP into help/help.zip.
        write(new File(docs, "UPDATER.INI"), "readme=README.TXT,docs/readme.txt\nhelp=HELP.ZIP,help/help.zip\n".getBytes());
        for (String name : new String[] {"README.TXT", "jget64.jar", "AppUpdater64.jar", "APPLICATION_UPDATER.JAR", "AppLauncher64.bat"}) {
            write(new File(docs, name), ("served " + name).getBytes());
        }
        write(new File(docs, "HELP.ZIP"), zip("index.txt"));
        // Its only entry climbs out of the unpack folder through "../", which the escaping-zip
        // test relies on.
        write(new File(docs, "EVIL.ZIP"), zip("../evil.txt"));
        // Dates are set only after every write, because writing a file resets its modification
        // time.
        for (File doc : docs.listFiles()) {
            doc.setLastModified(SERVED);
        }
        port = freePort();
        base = "http://127.0.0.1:" + port + "/bbook/";
        // The stub runs as a single-file source program; inheritIO puts its request log into the
        // test output.
        server = new ProcessBuilder(java(), BASEDIR + "/stubs/DocServer.java", docs.getPath(), "" + port).inheritIO().start();
        // Polls up to 300 times, 100 ms apart (about 30 s); the first accepted connection means
        // the server is listening.
        for (int i = 0; i < 300; i++) {
            try (Socket up = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("the stand-in server did not start");
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    @Test
    public void updaterFetchesTheListedFilesAndUnpacksTheZip() throws Exception {
        File dir = client();
        // The updater reads its settings from the working directory, so the project's
        // AppUpdater64.settings is copied in first.
        Files.copy(new File(BASEDIR, "AppUpdater64.settings").toPath(), new File(dir, "AppUpdater64.settings").toPath());
        assertEquals(0, run(dir, "za.org.alvania.AppUpdater.Updater"));
        // Every fetched file must carry the server's date, not the time of download.
        for (String path : new String[] {"updater.ini", "jget64.jar", "docs/readme.txt", "help/help.zip"}) {
            assertEquals(path, SERVED, new File(dir, path).lastModified());
        }
        assertEquals("served README.TXT", read(new File(dir, "docs/readme.txt")));
        // index.txt exists only if help.zip was unpacked beside it; the zip() helper put "help" in
        // that entry.
        assertEquals("help", read(new File(dir, "help/index.txt")));
        assertTrue(read(new File(dir, "AppUpdater.log")).contains("Done."));
    }

    @Test
    public void firstStartFetchesTheUpdaterAndLauncher() throws Exception {
        File dir = client();
        assertEquals(0, run(dir, "za.org.alvania.jget.AppUpdaterGetIni"));
        assertEquals("served AppUpdater64.jar", read(new File(dir, "AppUpdater64.jar")));
        assertEquals("served AppLauncher64.bat", read(new File(dir, "AppLauncher64.bat")));
        // run() sets PROCESSOR_ARCHITECTURE to AMD64, and the program is expected to record that
        // as "64".
        assertEquals("64", read(new File(dir, "arch.txt")));
    }

    @Test
    public void appUpdaterGetExitsZeroOnDownloadAndOneOnError() throws Exception {
        // The proxy options send every HTTP request to the local server, which answers
        // absolute-URL targets the same as plain paths.
        String[] get = {"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "za.org.alvania.jget.AppUpdaterGet"};
        File dir = client();
        assertEquals(0, run(dir, get));
        assertEquals("served APPLICATION_UPDATER.JAR", read(new File(dir, "AppUpdater.jar")));
        File jar = new File(docs, "APPLICATION_UPDATER.JAR");
        File away = new File(docs, "away");
        // With the jar renamed, the server answers 404, and the program must exit with 1; the
        // finally block restores the jar, because docs is shared by all tests.
        assertTrue(jar.renameTo(away));
        try {
            assertEquals(1, run(client(), get));
        } finally {
            away.renameTo(jar);
        }
    }

    @Test
    public void baseUrlDialogReturnsAndSavesTheTypedUrl() throws Exception {
        // dsp_panel blocks until its dialog closes, so it runs on its own thread and the
        // FutureTask returns its result.
        FutureTask<String> answer = new FutureTask<>(() -> CaptureURL.dsp_panel(false));
        new Thread(answer).start();
        JDialog dialog = null;
        // Waits up to 100 × 100 ms for a visible JDialog; if several are showing, the last one
        // found is used.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        assertNotNull("no dialog", dialog);
        JDialog shown = dialog;
        // The text field and buttons are changed on the event dispatch thread; the OK button is
        // found by the look-and-feel's own OK text.
        SwingUtilities.invokeAndWait(() -> {
            find(shown, JTextField.class).get(0).setText(base);
            for (JButton button : find(shown, JButton.class)) {
                if (button.getText().equals(UIManager.getString("OptionPane.okButtonText"))) {
                    button.doClick();
                }
            }
        });
        assertEquals(base, answer.get(10, TimeUnit.SECONDS));
        // The relative path resolves against the test JVM's working directory, where dsp_panel
        // saved the URL.
        assertEquals("URL=" + base, read(new File("BaseURL.settings")));
    }

    @Test
    public void doCopyKeepsAFileOfTheServedDateAndRefreshesAnother() throws Exception {
        File file = new File(client(), "README.TXT");
        write(file, "local".getBytes());
        file.setLastModified(SERVED);
        String from = download("README.TXT");
        // A local file already dated SERVED is left alone and reported as NOT UPDATED.
        assertTrue(CopyURL.doCopy("README.TXT", from, file.getPath(), "N", false).startsWith("NOT UPDATED"));
        assertEquals("local", read(file));
        // Making the file 60000 ms (one minute) older than the served date makes it stale, so the
        // next copy replaces it and stamps it with SERVED.
        file.setLastModified(SERVED - 60000);
        assertTrue(CopyURL.doCopy("README.TXT", from, file.getPath(), "N", false).startsWith("UPDATED"));
        assertEquals("served README.TXT", read(file));
        assertEquals(SERVED, file.lastModified());
    }

    @Test
    public void doDownloadRefusesZipEntriesOutsideItsFolderAndReportsNetworkErrors() throws Exception {
        File dir = client();
        File zip = new File(dir, "sub/evil.zip");
        zip.getParentFile().mkdirs();
        // The fourth argument is a DATE,REF,PATH line in the form the server produces; unpacking
        // ../evil.txt would create dir/evil.txt, and the assertion checks that this never happens.
        String ret = CopyURL.doDownload("evil.zip", download("EVIL.ZIP"), zip.getPath(), "02/01/2020 03:04:05,EVIL.ZIP,sub/evil.zip", "N", true);
        assertTrue(ret, ret.startsWith("ERROR"));
        assertFalse(new File(dir, "evil.txt").exists());
        // freePort() returns a port whose socket is already closed, so the connection fails and an
        // ERROR result is expected.
        ret = CopyURL.doDownload("x", "http://127.0.0.1:" + freePort() + "/x", new File(dir, "x").getPath(), "02/01/2020 03:04:05,X,x", "N", true);
        assertTrue(ret, ret.startsWith("ERROR"));
    }

    private static String download(String reference) {
        // Of this query, DocServer reads only p_reference_code; the other parameters just complete
        // the shape of the service URL.
        return base + "olwb_utils_docs.download?p_system=OAPPS&p_doc_type=OLWB&p_terminal_id=&p_reference_code=" + reference;
    }

    /** A new client folder whose BaseURL.settings points at the stand-in. */
    private static File client() throws IOException {
        // A fresh temporary folder per call, so tests never see each other's downloads.
        File dir = Files.createTempDirectory("client").toFile();
        write(new File(dir, "BaseURL.settings"), ("URL=" + base).getBytes());
        return dir;
    }

    /**
     * Arguments may start with JVM options, so the main class is the last argument, which the
     * timeout message names.
     */
    private static int run(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-cp", BASEDIR + "/target/classes"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).inheritIO();
        builder.environment().put("PROCESSOR_ARCHITECTURE", "AMD64");
        Process program = builder.start();
        // A program still running after 60 s is killed, and the test fails rather than hanging.
        if (!program.waitFor(60, TimeUnit.SECONDS)) {
            program.destroyForcibly();
            fail(args[args.length - 1] + " did not finish (waiting on a dialog?)");
        }
        return program.exitValue();
    }

    /**
     * Depth-first search that collects each component of the type, including those nested in child
     * containers, with a parent listed before its children.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("help".getBytes());
        }
        return bytes.toByteArray();
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the system pick a free port; the socket is closed again before the
        // port is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String java() {
        // Uses the same Java installation as the running tests, for both the server and the
        // programs.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    private static void write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
