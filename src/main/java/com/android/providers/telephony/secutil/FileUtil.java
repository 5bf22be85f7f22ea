/*
 * File-system helpers: a channel-based single-file copy, a flat directory copy built on it,
 * directory creation with optional owner-only permissions, and a recursive file listing with
 * extension and name filtering. directoryCopy relies on fileCopy and checkOrCreateDirectory and
 * stops with false as soon as either fails. Errors are caught and returned as false or as an empty
 * list rather than thrown.
 */
package com.android.providers.telephony.secutil;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtil {
    public static boolean fileCopy(String srcFileName, String destFileName) {
        try (FileInputStream src = new FileInputStream(srcFileName);
             FileOutputStream dst = new FileOutputStream(destFileName);
             FileChannel fcin = src.getChannel();
             FileChannel fcout = dst.getChannel()) {

            // An empty source skips the transfer, but opening the output stream has already
            // created or truncated the destination to zero length.
            if (fcin.size() > 0) {
                fcin.transferTo(0, fcin.size(), fcout);
            }

            fcout.close();
            fcin.close();
            dst.close();
            src.close();

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return false;
        }

        return true;
    }

    /**
     * Paths are joined by plain concatenation, so both must end with a separator. Subdirectories
     * are skipped, not recursed into. A missing source returns true, and an empty one returns true
     * without creating the destination.
     */
    static boolean directoryCopy(String srcPath, String destPath, boolean changeMode) {
        String[] fileList;
        File file = new File(srcPath);

        if (file.exists()) {
            fileList = file.list();
            if (fileList == null) {
                return false;
            }

            if (fileList.length > 0) {
                if (!checkOrCreateDirectory(destPath, changeMode)) {
                    return false;
                }
            }

            for (int i = 0; i < fileList.length; i++) {
                if (!new File(srcPath + fileList[i]).isDirectory()) {
                    if (!fileCopy(srcPath + fileList[i], destPath + fileList[i])) {
                        return false;
                    } else if (changeMode) {
                        File tmpFile = new File(destPath + fileList[i]);
                        // Passing true as the second argument restricts each permission to the
                        // file's owner.
                        tmpFile.setReadable(true, true);
                        tmpFile.setWritable(true, true);
                        tmpFile.setExecutable(true, true);
                    }
                }
            }
        }
        return true;
    }

    public static boolean checkOrCreateDirectory(String path, boolean changeMode) {
        File tmpDir = new File(path);
        // An existing directory counts as success only if it can be listed; a null listing is
        // treated as failure.
        if (tmpDir.isDirectory()) {
            File[] partFiles = tmpDir.listFiles();
            if (partFiles == null) {
                Log.d("TP/FileUtil", "checkOrCreateDirectory partFiles is null");
                return false;
            }
            return true;
        }
        try {
            // mkdirs also creates missing parents. It returns false if the path already exists as
            // a plain file, and that case ends as failure here.
            if (tmpDir.mkdirs()) {
                if (changeMode) {
                    tmpDir.setReadable(true, true);
                    tmpDir.setWritable(true, true);
                    tmpDir.setExecutable(true, true);
                }
                return true;
            }
            Log.d("TP/FileUtil", "directory create fail");
            return false;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return false;
        }
    }

    public static boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static List<File> getAllChildrenFiles(File root) {
        return getAllFiles(root, null, null, false);
    }

    public static List<File> getAllFiles(File root, List<String> includes, List<String> excludes, boolean includeRoot) {
        // A file passes when its extension is in includes, or when excludes is null or does not
        // list its full name; with both lists null, every file passes. For example, excludes
        // ["a.db"] drops "a.db" but keeps "b.db". includes matches extensions, while excludes
        // matches whole names.
        Predicate<File> includesOrExcludes = (item) -> {
            String filename = item.getName();
            return (includes != null && includes.contains(getFileExt(filename))) ||
                    (excludes == null || !excludes.contains(filename));
        };

        List<File> list;
        Path path = Paths.get(root.toURI());

        try (Stream<Path> stream = Files.walk(path)
                .filter(p -> includeRoot ? true : !isSameFile(path, p))) {
            list = stream.map(Path::toFile)
                    .filter(includesOrExcludes)
                    .collect(Collectors.toList());
        } catch (IOException | UncheckedIOException e) {
            list = new ArrayList<>();
        }
        return list;
    }

    private static boolean isSameFile(Path lhs, Path rhs) {
        try {
            return Files.isSameFile(lhs, rhs);
        } catch (IOException e) {
        }
        return false;
    }

    public static String getFileExt(String filename) {
        String ext = "";
        int dotIndex = getExtDotIndex(filename);
        // A dot at index 0, as in ".nomedia", is not taken as an extension, so such names give "".
        if (dotIndex > 0) {
            ext = filename.substring(dotIndex + 1);
        }
        return ext;
    }

    private static int getExtDotIndex(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return -1;
        }
        int separatorIndex = filename.lastIndexOf(File.separatorChar);
        int extDotIndex = filename.lastIndexOf(".");
        // The dot must come after the last separator and not directly follow it, so "dir.d/file"
        // and "dir/.hidden" both give -1.
        return extDotIndex > 0 && extDotIndex > separatorIndex + 1 ? extDotIndex : -1;
    }
}
