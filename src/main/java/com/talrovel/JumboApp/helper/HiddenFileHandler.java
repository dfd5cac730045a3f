/*
 * Stores one token string in a file named by Constants.TOKEN_FILE_NAME inside a ".jumbo" folder
 * under the app's files directory, and reads it back. getTokenFilePath creates the folder and file
 * on demand and returns the absolute path, or an empty string when that fails. Both public methods
 * treat the empty path as "do nothing", in which case loadAppToken returns an empty string. Errors
 * are logged or printed, never thrown.
 */
package com.talrovel.JumboApp.helper;

import com.talrovel.JumboApp.configuration.Constants;
import com.talrovel.JumboApp.models.ApplicationData;
import com.yc.utils.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@Deprecated
public class HiddenFileHandler {
    private static final String TAG = Util.calculateTag(HiddenFileHandler.class);

    /**
     * Returns "" if mkdir or createNewFile fails or an exception is raised.
     */
    private static String getTokenFilePath(String pFileName) {
        String vRetval = "";
        try {
            // The app's private storage: other apps can't read the token there.
            File vFilesDir = ApplicationData.getApplicationContext().getFilesDir();
            File vDirectory = new File(vFilesDir, ".jumbo");
            if (!vDirectory.exists()) {
                // A folder that was just created cannot already hold the file, so the file is
                // created inside it.
                if (vDirectory.mkdir()) {
                    File vNewFile = new File(vDirectory.getAbsolutePath(),
                            pFileName);
                    if (!vNewFile.exists()) {
                        if (vNewFile.createNewFile())
                            vRetval = vNewFile.getAbsolutePath();
                    }
                }
            } else {
                File vNewFile = new File(vDirectory, pFileName);
                // An existing file is reused; otherwise a new empty one is made.
                if (vNewFile.exists() || vNewFile.createNewFile())
                    vRetval = vNewFile.getAbsolutePath();
            }
        } catch (Exception pEx) {
            Util.logw(false, TAG, "Error while opening file: " + pFileName,
                    pEx);
        }
        return vRetval;
    }

    public static void saveToFile(String pToken) {
        String vPath = getTokenFilePath(Constants.TOKEN_FILE_NAME);
        if (!vPath.equals("")) {
            try (FileOutputStream fos = new FileOutputStream(vPath)) {
                // Replaces the whole file; the bytes use the default charset, the same one
                // loadAppToken decodes with.
                fos.write(pToken.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String loadAppToken() {
        String vPath = getTokenFilePath(Constants.TOKEN_FILE_NAME);
        String vRetval = "";
        if (!vPath.equals("")) {
            try (FileInputStream fis = new FileInputStream(vPath)) {
                StringBuffer vStrBuffer = new StringBuffer("");
                byte[] vBuffer = new byte[1024];
                int read;
                // Reads in 1024-byte chunks; a 1500-byte file arrives as 1024 and then 476 bytes,
                // and each chunk is decoded and appended.
                while ((read = fis.read(vBuffer)) != -1) {
                    vStrBuffer.append(new String(vBuffer, 0, read));
                }
                vRetval = vStrBuffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vRetval;
    }

}
