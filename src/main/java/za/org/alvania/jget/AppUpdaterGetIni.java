/*
 * Sets up the workbook utility's files in the working directory. It first writes the processor
 * word size to arch.txt. It then takes the base URL stored in BaseURL.settings and passes it to
 * validateURL, alternating with the CaptureURL dialog until validateURL returns a non-empty URL.
 * Finally it downloads AppUpdater64.jar and then AppLauncher64.bat from that base URL. Any ERROR
 * result or exception along the way ends the process with status 1.
 */
package za.org.alvania.jget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import za.org.alvania.AppUpdater.CopyURL;

import javax.swing.JOptionPane;

public class AppUpdaterGetIni {

  public static String validateURL(String URL) {
    if (URL.indexOf("CANCEL") == 0) {
      JOptionPane.showMessageDialog(null, "You have selected 'Cancel'.\nThe application will close.",
                                    "Base URL...",
                                    JOptionPane.INFORMATION_MESSAGE);
      (new File("BaseURL.settings")).delete();
      System.exit(1);
    } else if (URL.indexOf("ERROR") == 0) {
      JOptionPane.showMessageDialog(null, URL, "Base URL...", JOptionPane.INFORMATION_MESSAGE);
    } else if (URL.equals("")) {
      return "";
    } else if (!URL.endsWith("/")) {
      JOptionPane.showMessageDialog(null, "The base URL must end with a '/'", "ERROR...",
                                    JOptionPane.ERROR_MESSAGE);
    } else if (!URL.toUpperCase().startsWith("HTTP")) {
      JOptionPane.showMessageDialog(null, "The base URL must start with 'http' or 'https'", "ERROR...",
                                    JOptionPane.ERROR_MESSAGE);
    } else {
      return URL;
    }
    return "";
  }

  public static void main(String[] args) {
    String URL;
    Properties PROPS = new Properties();
    try {
      // Create file containing the architecture
      String arch = System.getenv("PROCESSOR_ARCHITECTURE");
      String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
      // A 32-bit process on 64-bit Windows reports a 32-bit PROCESSOR_ARCHITECTURE but sets
      // PROCESSOR_ARCHITEW6432, so both variables are checked. If PROCESSOR_ARCHITECTURE is unset,
      // endsWith throws and the outer catch exits.
      String realArch = arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64") ? "64" : "32";
      FileWriter fw2 = new FileWriter("arch.txt");
      fw2.write(realArch);
      fw2.close();

      String txtURL = "";
      // A missing or unreadable settings file leaves txtURL empty, which makes the loop open the
      // dialog straight away.
      try (FileInputStream sfa = new FileInputStream("BaseURL.settings")) {
        PROPS.load(sfa);
        txtURL = PROPS.getProperty("URL", "");
      } catch (Exception ex) {
      }
      URL = txtURL;


      while (true) {
        System.out.println("URL=" + URL);
        URL = validateURL(URL);
        if (!URL.equals("")) {
          break;
        }
        // dsp_panel saves whatever was typed before validation runs here, so a rejected entry
        // reappears prefilled in the next dialog.
        URL = CaptureURL.dsp_panel(true);
      }
      
      // The query ends with an empty p_terminal_id, and each download appends its own
      // p_reference_code parameter.
      URL += "olwb_utils_docs.download?p_system=OAPPS&p_doc_type=OLWB&p_terminal_id="; 

      String ret;
      String APP_UPD_REF="AppUpdater64.jar";
      ret = CopyURL.doCopy(APP_UPD_REF,
                          URL + "&p_reference_code=" + APP_UPD_REF,
                          System.getProperty("user.dir") + System.getProperty("file.separator") +
                          APP_UPD_REF, "N", false);
      if (ret.indexOf("ERROR") == 0) {
        JOptionPane.showMessageDialog(null,
                                      ret + "\nClosing down application",
                                      "FATAL ERROR...",
                                      JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }
      // The launcher is requested only after the jar download succeeded, because an ERROR result
      // above exits first.
      APP_UPD_REF="AppLauncher64.bat";
      ret = CopyURL.doCopy(APP_UPD_REF,
                          URL + "&p_reference_code=" + APP_UPD_REF,
                          System.getProperty("user.dir") + System.getProperty("file.separator") +
                          APP_UPD_REF, "N", false);
      if (ret.indexOf("ERROR") == 0) {
        JOptionPane.showMessageDialog(null,
                                      ret + "\nClosing down application",
                                      "FATAL ERROR...",
                                      JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }



    } catch (Exception e) {
      // Every exception in the sequence, including a failure to write arch.txt, ends up with this
      // base-URL message.
      JOptionPane.showMessageDialog(null,
                                    "ERROR: The online workbook utility cannot run\nuntil a base URL has been entered.",
                                    "ERROR...",
                                    JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }

  }

  /**
   * Appends the timestamped message without a trailing newline, so consecutive entries run
   * together on one line. Write failures are ignored.
   */
  public static void logMsg(String msg) {
    try {
      FileWriter fw = new FileWriter("AppUpdater.log", true);
      fw.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " : " + msg);
      fw.close();
    } catch (Exception e) {
    }
  }
}
