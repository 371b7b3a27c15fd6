package app.log;

import android.content.Context;

import java.io.File;

public final class FileUtils {

    /**
     * A folder of the app's private storage. It is not created here.
     */
    public static File getStorageFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself. A missing folder is left
     * as it is.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            if (!file.delete()) {
                Logger.error("FileUtils", "cannot delete " + file);
            }
        }
    }
}
