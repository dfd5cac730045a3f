/*
 * Stores app files on external storage when it is mounted, with the app's private internal storage
 * as fallback, and serializes objects to and from those files. getAppDirectory and
 * getDownloadsDirectory compute the directory paths, cache them in static fields and create the
 * directories. The write, read, save and clear methods all find their locations through these two
 * methods. writeClass retries once via checkDirectories after an IOException, and readClass only
 * deserializes classes under a fixed set of package prefixes.
 */
package com.yc.utils.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.yc.utils.Config;
import com.yc.utils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class FileUtil {

    private static final String TAG = Util.calculateTag(FileUtil.class);

    /**
     * Not final, so it can be switched at run time; its first value is Config.SHOW_LOG as read
     * when this class is initialized.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    static boolean debug = Config.SHOW_LOG;

    /**
     * Matched by fileFilter as lower-cased name suffixes, with no leading dot required.
     */
    private static final String[] imageExtensions = {"png", "jpg", "jpeg", "gif"};

    /** Full path to private application directory - dir, where using stores it's files (here application saves it's data) */
    private static String appDirectory;

    /** Path to directory where application saves downloads */
    private static String IMAGES_DIR;

    /** Whether the application directory has been created */
    private static boolean appDirCreated;

    /**
     * When storage is not mounted the path is rebuilt on every call and nothing is created,
     * because createDirectories checks the mount state again. On the first mounted call
     * createAppDirectory replaces the concatenated path with the absolute one built by File and
     * sets appDirCreated; later mounted calls return the cached path, retrying creation only while
     * appDirCreated is false.
     */
    public static String getAppDirectory(Context context) {
        boolean isCardMounted = isSDCARDMounted();
        if (appDirectory == null || !isCardMounted) {
            appDirectory = Environment.getExternalStorageDirectory() + context.getString(R.string.storage);
            createDirectories(context);
        } else if (!appDirCreated) {
            createAppDirectory(context);
        }
        return appDirectory;
    }

    /**
     * @param context application's context this method can be called from
     * @return whether application dir and downloads dir exist; if not, tries to create them and returns false
     */
    public static boolean checkDirectories(Context context) {
        // проверяем директорию приложения
        File file = new File(getAppDirectory(context));
        if (!file.exists()) {
            createDirectories(context);
            return false;
        }
        // проверяем директорию со скаченными изображениями
        File dir = new File(getDownloadsDirectory(context));
        if (dir.exists()) {
            return true;
        }
        createDirectories(context);
        return false;
    }

    private static void createDirectories(Context context) {
        Util.log(debug, TAG, Util.descName());

        if (isSDCARDMounted()) {
            // ищем директорию приложения
            createAppDirectory(context);
        }
    }

    public static void writeClass(Object obj, String filename, Context context) throws Exception {
        writeClass(obj, filename, context, true);
    }

    public static void writeClass(Object obj, String filename, Context context, boolean toExternalMemoryCard) throws Exception {
        writeClass(obj, filename, context, toExternalMemoryCard, true);
    }

    /**
     * The retry passes false for firstAttemptToFix, so a second IOException is rethrown instead of
     * recursing again.
     */
    public static void writeClass(Object obj, String filename, Context context, boolean toExternalMemoryCard, boolean firstAttemptToFix) throws Exception {
        Util.log(debug, TAG, Util.desc() + "writeClass(" + filename + ", " + (toExternalMemoryCard ? "toExternalMemoryCard" : "toInternalMemory") + ")");

        FileOutputStream fos = null;

        try {
            // Falls back to internal storage when the card is requested but not mounted, so a
            // later readClass under a different mount state looks in the other place.
            if (toExternalMemoryCard && isSDCARDMounted()) {
                File card = new File(getAppDirectory(context), filename);
                // createNewFile returns false for an existing file and the FileOutputStream then
                // truncates it, so an earlier object is overwritten.
                card.createNewFile();
                fos = new FileOutputStream(card);
            } else {
                if (debug) Log.d(TAG, Util.desc() + "save " + filename + " to internal memory");
                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            }

            // The ObjectOutputStream is not closed itself; flush pushes its buffered bytes into
            // fos, which the finally block closes.
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
        } catch (IOException e) {
            Log.e(TAG, Util.desc() + "can't write to " + (toExternalMemoryCard ? getAppDirectory(context) + "/" + filename : filename) + "! directory probably does not exist. error " + e.getMessage(), e);
            // директория не существует

            if (checkDirectories(context)) { // можно попробовать еще раз
                // Reached only when checkDirectories found both directories already present; if it
                // had to create one it returns false and the exception is rethrown.
                if (firstAttemptToFix) {
                    writeClass(obj, filename, context, toExternalMemoryCard, false);
                    return;
                }
            }

            throw e;
        } catch (Exception e) {
            Log.e(TAG, Util.desc() + "can't write to " + (toExternalMemoryCard ? getAppDirectory(context) + filename : filename) + "! error " + e.getMessage(), e);

            throw e;
        } finally {
            // An IOException from close replaces any exception thrown in the try block.
            if (fos != null) fos.close();
        }
    }

    public static Object readClass(String filename, Context context) throws Exception {
        return readClass(filename, context, true);
    }


    /**
     * A missing file surfaces as FileNotFoundException, logged and rethrown to the caller.
     */
    public static Object readClass(String filename, Context context, boolean fromExternalMemoryCard) throws Exception {
        Util.log(debug, TAG, Util.desc() + "readClass(" + filename + ", " + (fromExternalMemoryCard ? "fromExternalMemoryCard" : "fromInternalMemory") + ")");

        FileInputStream fis = null;
        try {

            if (fromExternalMemoryCard && isSDCARDMounted()) {
                if (debug) Log.d(TAG, Util.desc() + "read " + filename + " from sd card");

                File card = new File(getAppDirectory(context), filename);
                fis = new FileInputStream(card);
            } else {
                if (debug) Log.d(TAG, Util.desc() + "read " + filename + " from internal memory");

                fis = context.openFileInput(filename);
            }
            ObjectInputStream ois = new ObjectInputStream(fis) {
                // the sd card is shared with other apps: only java.lang, java.util and the app's own classes are read back
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Strips leading array markers so element types are checked:
                    // "[Ljava.lang.String;" becomes "java.lang.String;" and passes, while "[I"
                    // becomes "I", whose one-character length lets primitive arrays through.
                    String name = desc.getName().replaceFirst("^\\[+L?", "");
                    // Any other prefix, such as android., makes the read fail with
                    // InvalidClassException before an instance is created.
                    if (name.length() > 1 && !name.startsWith("java.lang.") && !name.startsWith("java.util.")
                            && !name.startsWith(context.getPackageName() + ".") && !name.startsWith("com.yc.")) {
                        throw new InvalidClassException(desc.getName(), "not allowed in " + filename);
                    }
                    return super.resolveClass(desc);
                }
            };
            return ois.readObject();
        } catch (Exception e) {
            if (debug) Log.w(TAG, Util.desc() + "can't read from " + (fromExternalMemoryCard ? getAppDirectory(context) + "/" + filename : filename) + "! error " + e.getMessage());
            throw e;
        } finally {
            if (fis != null) fis.close();
        }
    }

    /**
     * Method tries to remove file!
     *
     * @param filename file to be removed
     * @param context  application's context
     * @return true if file was successfully removed, false otherwise
     */
    public static boolean removeInternalFile(String filename, Context context) {
        Util.log(debug, TAG, Util.descName());

        try {
            // deleteFile acts only on the app's internal files directory, so a file writeClass put
            // on the card is not removed here.
            return context.deleteFile(filename);
        } catch (Exception e) {
            if (debug)
                Log.w(TAG, Util.desc() + "can't remove " + filename + " file! error " + e.getMessage());
            return false;
        }
    }

    public static boolean isSDCARDMounted() {
        boolean externalStorageAvailable;

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports false, so callers fall back to
        // internal storage or skip directory creation.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Мы точно знаем оба состояния! (Чтение и запись)
            externalStorageAvailable = true;
        } else {
            externalStorageAvailable = false;
        }

        return externalStorageAvailable;
    }

    /**
     * Returns the cached path without computing it, so it is null until a context-taking
     * getAppDirectory call has run.
     */
    public static String getAppDirectory() {
        return appDirectory;
    }

    /**
     * @return path to directory where application saves downloads
     */
    public static String getDownloadsDirectory(Context context) {
        // The path is fixed at the first call from the app directory of that moment; mkdir creates
        // only the last level, so it succeeds only when the app directory exists.
        if (IMAGES_DIR == null) {
            File imagesDirectoryFile = new File(getAppDirectory(context), context.getString(R.string.storage));
            if (!imagesDirectoryFile.exists()) imagesDirectoryFile.mkdir();
            IMAGES_DIR = imagesDirectoryFile.getPath();
        }
        return IMAGES_DIR;
    }

    /**
     * Method creates the application's directory (see {@link FileUtil#getAppDirectory(android.content.Context)},
     * {@link FileUtil#getAppDirectory()}) in sd card directory.
     *
     * @param context the context
     */
    private static void createAppDirectory(Context context) {
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File appDir = new File(sdcard, context.getString(R.string.storage));

            if (!appDir.exists()) {
                appDir.mkdir();
            }
            // appDirCreated becomes true even when mkdir returned false, since only an exception
            // resets it.
            appDirectory = appDir.getAbsolutePath();
            appDirCreated = true;
        } catch (Exception e) {
            appDirCreated = false;
        }
    }

    @Deprecated
    private static void createNoMediaFile() {
        String noMediaFile = appDirectory + ".nomedia";
        File nofile = new File(noMediaFile);
        if (!nofile.exists()) {
            try {
                nofile.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    public static File saveStreamToFile(InputStream inputStream, String filename, Context context) {
        // Null is the only error signal: it is returned for any null argument and for any failure.
        if (inputStream == null || filename == null || context == null) {
            return null;
        }
        File outputFile = null;
        FileOutputStream os = null;
        try {
            // mkdirs recreates a downloads directory removed by clearImages, whose cached path
            // getDownloadsDirectory keeps returning.
            File baseDir = new File(getDownloadsDirectory(context));
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            outputFile = new File(baseDir.getAbsolutePath(), filename);
            os = new FileOutputStream(outputFile, false);
            int read;
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1; the input stream is left open for the
            // caller to close.
            while ((read = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();

            Util.log(debug, TAG, "Stream saved to file %s", filename);
        } catch (Exception e) {
            Util.loge(TAG, "Error saving file " + filename, e);
            // A partly written file is deleted, so callers get null instead of a truncated copy.
            if (outputFile != null) outputFile.delete();
            outputFile = null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Util.loge(TAG, "Error closing stream", e);
                }
            }
        }
        return outputFile;
    }

    /**
     * Delete files from downloads directory
     *
     * @return true if delete operation works, false otherwise
     */
    public static boolean clearImages(Context context) {
        Util.log(debug, TAG, Util.descName());

        try {
            // Forces the path to be computed, since the existence check below reads the field
            // directly.
            if ((appDirectory == null) || ("".equals(appDirectory))) {
                getAppDirectory(context);
            }
            if (!new File(appDirectory).exists()) {
                return false;
            }

            File downloadsDir = new File(getDownloadsDirectory(context));
            if (downloadsDir.exists()) {
                if (downloadsDir.isDirectory()) {
                    String[] children = downloadsDir.list();
                    // Deletes only direct children; File.delete does not recurse, so a non-empty
                    // subdirectory and then the downloads directory itself survive, yet true is
                    // still returned.
                    for (int i = 0; i < children.length; i++) {
                        new File(downloadsDir, children[i]).delete();
                    }
                }
                downloadsDir.delete();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Util.logw(debug, TAG, Util.descName());
            return false;
        }
    }

    /**
     * Accepts names ending in png, jpg, jpeg or gif in any letter case, except names containing
     * lower-case "bg_": "Photo.JPG" passes, "bg_home.png" and "notes.txt" do not.
     */
    private static FilenameFilter fileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            boolean hasImageExtension = false;
            for (String ext : imageExtensions) {
                hasImageExtension = name.toLowerCase().endsWith(ext);
                if (hasImageExtension) {
                    break;
                }
            }
            if (hasImageExtension) {
                return !name.contains("bg_");
            }
            return false;
        }
    };
}
