/*
 * Static file helpers for message backup and restore. The working folders are "backup" and
 * "restore" under the parent of the app's files directory, and they are created on demand; the
 * getBnrFilePath overloads pick one of them from a URI list, a path string or a flag. makeFile
 * writes a byte array to a fresh file. The copy and move helpers avoid overwriting an existing
 * target by switching to a name built from a prefix, the current nanoTime and the original
 * extension. Write and move failures are logged rather than thrown.
 */
package com.android.providers.telephony.backup.utils;

import android.content.Context;
import android.net.Uri;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

public class BnRFileUtil {
    private static final String TAG = "TP/BnRFileUtil";
    private static final String BACKUP_DIR = "backup";
    private static final String RESTORE_DIR = "restore";

    /**
     * With a non-empty URI list, the folder is chosen from destBnrPath (restore if it contains
     * "RESTORE"). With a null or empty list, defBnrPath is returned unchanged and no folder is
     * created.
     */
    public static String getBnrFilePath(Context context, List<Uri> uris, String defBnrPath, String destBnrPath) {
        return (uris != null && uris.size() > 0) ? getBnrFilePath(context, destBnrPath) : defBnrPath;
    }

    /**
     * Does nothing for an empty path or a null or empty array. It also returns silently if the
     * parent folder cannot be made or an existing file cannot be deleted, so the caller cannot
     * tell whether the file was written.
     */
    public static void makeFile(String filePath, byte[] array) {
        if (!TextUtils.isEmpty(filePath) && array != null && array.length > 0) {
            File file = new File(filePath);
            File parent = file.getParentFile();

            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return;
            }

            if (file.exists() && !file.delete()) {
                return;
            }

            // A write failure is only logged, and the partly written file is deleted.
            try (InputStream bis = new ByteArrayInputStream(array);
                 OutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                int nRead = 0;
                // Copies in 32 KB chunks, each read taking at most that many bytes from the array
                // stream.
                int BUF_SIZE = 1024 * 32;
                byte[] byteArrayBuff = new byte[BUF_SIZE];

                while ((nRead = bis.read(byteArrayBuff)) != -1) {
                    bos.write(byteArrayBuff, 0, nRead);
                }
            } catch (Exception e) {
                Log.v(TAG, "mkFile e : " + e.getMessage());
                if (file.exists() && !file.delete()) {
                    Log.v(TAG, "mkFile : partial file not deleted");
                }
            }
        }
    }

    /**
     * The match is case-sensitive: only a path containing "RESTORE" selects the restore folder,
     * and null selects backup.
     */
    public static String getBnrFilePath(Context context, String defBnrPath) {
        return getBnrFilePath(context, defBnrPath != null && defBnrPath.contains("RESTORE"));
    }

    public static String getBnrRootPath(Context context) {
        // Normally the parent of the files directory, e.g. "<root>/files" gives "<root>"; the
        // files directory itself is used when it has no parent.
        File parentFile = context.getFilesDir().getParentFile();
        return parentFile == null ? context.getFilesDir().toString() : parentFile.getAbsolutePath();
    }

    public static String getBnrFilePath(Context context, boolean isRestore) {
        StringBuilder builder = new StringBuilder(getBnrRootPath(context));
        builder.append(File.separator);
        if (isRestore) {
            builder.append(RESTORE_DIR);
        } else {
            builder.append(BACKUP_DIR);
        }

        String BnRDir = builder.toString();

        // The path is returned even when the folder could not be created; the failure is only
        // logged.
        if (!createDirIfNotExists(BnRDir)) {
            Log.v(TAG, "Backup directory not created");
        }
        Log.d(TAG, "getBnrPath : " + BnRDir);
        return BnRDir;
    }

    /**
     * Returns true whenever anything already exists at the path, without checking that it is a
     * directory.
     */
    public static boolean createDirIfNotExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e(TAG, "Failed to make directory...");
                return false;
            }
        }
        return true;
    }

    public static String getFileName(String path) {
        // Returns the text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg"; a path with no '/',
        // or null, comes back unchanged.
        int index = path == null ? -1 : path.lastIndexOf('/');
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Gets the sum of total file size
     * @param paths files to check size
     * @return total file size, 0 if all files don't exist.
     */
    public static long getTotalFileSize(String... paths) {
        return Stream.of(paths)
                .map(File::new)
                .filter(File::exists)
                .mapToLong(File::length)
                .sum();
    }

    public static String getCanonicalPath(File file, String defaultPath) {
        String canonicalPath = defaultPath;
        if (file != null) {
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                // ignore, return default path
            }
        }
        return canonicalPath;
    }

    /**
     * The source is the file with dstFile's name inside srcDir, e.g. srcDir "x" and dstFile
     * "a/b/c.jpg" copy "x/c.jpg". An empty dstFile is returned as is, with no copy.
     */
    public static String copyFileFromSrcDirByRenameIfExist(String srcDir, String dstFile, String prefix) {
        if (!TextUtils.isEmpty(dstFile)) {
            String srcFile = srcDir + File.separator + getFileName(dstFile);
            dstFile = copyFileByRenameIfExist(new File(srcFile), dstFile, prefix);
        }
        return dstFile;
    }

    /**
     * Returns the path actually copied to, which differs from dstFile when that file already
     * existed.
     */
    public static String copyFileByRenameIfExist(File srcFile, String dstFile, String prefix) {
        if (!TextUtils.isEmpty(dstFile)) {
            File dstFileInfo = new File(dstFile);
            String orgFile = dstFileInfo.getName();
            if (dstFileInfo.exists()) {
                dstFile = getRenamedFilePath(dstFile, orgFile, prefix);
            }

            FileUtils.copyFile(srcFile, new File(dstFile));
        }
        return dstFile;
    }

    /**
     * Moves file to destination path.
     * @param srcFile  File to move.
     * @param dstFile File path to move. If exists, change filename.
     * @param prefix prefix of renamed file.
     * @return absolute path of moved file.
     */
    public static String moveFile(File srcFile, String dstFile, String prefix) {
        return moveFile(srcFile, dstFile, true /* rename if file exists.*/, prefix);
    }

    /**
     * With renameIfExist false, an existing target is left alone and its path is returned without
     * a move. A failed move is only printed, and the target's absolute path is still returned.
     */
    private static String moveFile(File srcFile, String dstFile, boolean renameIfExist, String prefix) {
        if (TextUtils.isEmpty(dstFile)) {
            return dstFile;
        }

        File dstFileInfo = new File(dstFile);
        if (dstFileInfo.exists()) {
            if (renameIfExist) {
                String orgFile = dstFileInfo.getName();
                dstFileInfo = new File(getRenamedFilePath(dstFile, orgFile, prefix));
            } else {
                return dstFile;
            }
        }

        try {
            Files.move(Paths.get(srcFile.toURI()), Paths.get(dstFileInfo.toURI()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dstFileInfo.getAbsolutePath();
    }

    private static String getRenamedFilePath(String path, String orgFilename, String prefix) {
        // The path must contain '/', since the folder is everything before the last one. Example:
        // path "a/b/c.jpg" with prefix "p_" gives "a/b/p_" plus nanoTime plus ".jpg"; a name
        // without '.' gets no extension.
        String dir = path.substring(0, path.lastIndexOf("/"));
        String extension = "";
        int lastIndexExtension = orgFilename.lastIndexOf(".");
        if (lastIndexExtension >= 0) {
            extension = orgFilename.substring(lastIndexExtension);
        }

        String newFilename = prefix + System.nanoTime() + extension;
        return dir + File.separator + newFilename;
    }
}
