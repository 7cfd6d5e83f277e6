/*
 * Downloads the updater jar from a fixed address into AppUpdater.jar in the working directory
 * through CopyURL.doCopy.
 */
package za.org.alvania.jget;

import za.org.alvania.AppUpdater.CopyURL;

public class AppUpdaterGet {
  public AppUpdaterGet() {
  }

  public static void main(String[] args) {
      String ret = CopyURL.doCopy("APPLICATION_UPDATER.JAR",
                                 "http://losscontrol.example/oapps/gen_doc_uploads.download5?p_system=OAPPS&p_doc_type=OLWB&p_reference_code=APPLICATION_UPDATER.JAR",
                                 System.getProperty("user.dir") + System.getProperty("file.separator") +
                                 "AppUpdater.jar", "N", false);
      
        // Exit status is 1 only when the returned text starts with ERROR, and 0 in every other
        // case.
        if(ret.indexOf("ERROR") == 0) {
            System.exit(1);
        }else{
            System.exit(0);
        }
  }
}
