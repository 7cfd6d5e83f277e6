/*
 * Shows a modal OK/Cancel dialog asking for the base URL, prefilled from BaseURL.settings when
 * loadFile is true. On OK it overwrites that file with the entered text and returns the text.
 * Cancel returns CANCEL, and any other outcome returns text starting with ERROR;
 * AppUpdaterGetIni.validateURL recognises both markers.
 */
package za.org.alvania.jget;

import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CaptureURL {
  
  public static String dsp_panel(boolean loadFile) {
    try {
      String txtURL="";
      if(loadFile) {
        Properties PROPS = new Properties();
        try (FileInputStream sfa = new FileInputStream("BaseURL.settings")) {
          PROPS.load(sfa);
          // Unlike the read in AppUpdaterGetIni, this lookup has no default for a missing URL key.
          txtURL = PROPS.getProperty("URL");
        } catch (Exception ex) {
        }
      }
      JTextField xURL = new JTextField(40);
      xURL.setText(txtURL);
      xURL.setPreferredSize(new Dimension(150, 30));
      JPanel myPanel = new JPanel();
      myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
      myPanel.add(new JLabel("<html>Please enter the base URL to run the utility.<br>This is the portion of the URL that you will use to run the online workbook in the browser.<br>eg. <font color='red'>http://localhost:8080/bbook/</font>wblogin</html>"));
      myPanel.add(new JLabel("<html>Example: <font color='red' style='font-weight:bold;font-size:14px'>http://localhost:8080/bbook/</font></html>"));
      myPanel.add(new JLabel(" "));
      myPanel.add(new JLabel("Enter Base URL:-"));
      myPanel.add(xURL);
      xURL.requestFocus();

      int result =
        JOptionPane.showConfirmDialog(null, myPanel, "Please Enter the Base URL to run the utility",
                                      JOptionPane.OK_CANCEL_OPTION);
      if (result == JOptionPane.OK_OPTION) {
        System.out.println("x value: " + xURL.getText());
        // The entry is stored as a "URL=" properties line before anyone validates it, replacing
        // the previous file contents.
        FileWriter fw = new FileWriter("BaseURL.settings");
        fw.write("URL=" + xURL.getText());
        fw.close();
        return xURL.getText();
      } else if (result == JOptionPane.CANCEL_OPTION) {
        return "CANCEL";
      }
      // Reached when the dialog is closed by its window control (CLOSED_OPTION). The caller then
      // shows this ERROR text and prompts again.
      return "ERROR: Nothing done";    
    } catch (Exception ex2) {
      // A failure, such as being unable to write the settings file, comes back as ERROR text
      // rather than an exception.
      return "ERROR: " + ex2.toString();
    }
  }

}
