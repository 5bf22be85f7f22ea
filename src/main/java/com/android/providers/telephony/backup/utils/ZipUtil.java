/*
 * Packs a file or directory tree into a zip archive and unpacks a zip archive into a folder. For
 * packing, toZip opens the output stream and compress walks the tree recursively, handing each
 * regular file to writeFileToZip, which adds it as one entry. For unpacking, extract reads entries
 * in order, skips any whose name has a ".." segment, creates parent folders with makeZipEntryDir,
 * and then writeZipToFile copies the entry bytes. Every failure is wrapped in ZipException, which
 * keeps only the text of the underlying exception.
 */
package com.android.providers.telephony.backup.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class is for Zip
 */
public class ZipUtil {

    /**
     * Checked exception for both directions; callers get only a message, because the original
     * exception is turned into text rather than kept as a cause.
     */
    public static class ZipException extends Exception {
        public ZipException(String message) {
            super(message);
        }
    }

    /**
     * Creates a zip file at the specified path with the contents of the specified directory or file.
     * @param srcPath the source path of folder for making files
     * @param desPath the destination path of zipping file
     * @throws ZipException Zip Exception
     */
    public static void toZip(String srcPath, String desPath) throws ZipException {
        Log.d("TP/ZipUtil", "toZip start");
        File src = new File(srcPath);

        // A path that does not exist fails here, before any output file is created.
        if (src.isDirectory() || src.isFile()) {
            try (FileOutputStream fileOutStr = new FileOutputStream(desPath);
                    BufferedOutputStream buffOutStr = new BufferedOutputStream(fileOutStr);
                    ZipOutputStream zipOutStr = new ZipOutputStream(buffOutStr)) {
                // Deflate levels run from 0 to 9, so 8 trades a little speed for near-maximum
                // compression.
                zipOutStr.setLevel(8);
                compress(zipOutStr, srcPath, src);
                // finish writes the central directory while the stream is still open; the archive
                // cannot be read without it.
                zipOutStr.finish();
            } catch (Exception e) {
                throw new ZipException("toZip : " + e.toString());
            }
        } else {
            throw new ZipException("not dir, not file");
        }

        Log.d("TP/ZipUtil", "toZip end");
    }

    private static void compress(ZipOutputStream zipOutStr, String srcPath, File src)
            throws ZipException {
        if (src.isDirectory()) {
            File files[] = src.listFiles();
            // listFiles returns null when the directory cannot be read, so that subtree is skipped
            // without error; empty directories add no entries either.
            if (files == null) {
                return;
            }
            for (File file : files) {
                compress(zipOutStr, srcPath, file);
            }
        } else {
            writeFileToZip(zipOutStr, srcPath, src);
        }
    }

    private static void writeFileToZip(ZipOutputStream zipOutStr, String srcPath, File src)
            throws ZipException {
        try (BufferedInputStream buffInStr = new BufferedInputStream(new FileInputStream(src))) {
            int length = 4096;
            // The entry name is the file path with the srcPath prefix removed, e.g. srcPath
            // "/data/bk" and file "/data/bk/sms/a.json" give "/sms/a.json".
            String entryName = src.getPath().substring(srcPath.length());
            ZipEntry zipEntry = new ZipEntry(entryName);
            zipEntry.setTime(src.lastModified());
            zipOutStr.putNextEntry(zipEntry);
            byte[] buffer = new byte[length];
            while (true) {
                length = buffInStr.read(buffer, 0, buffer.length);
                if (length == -1) {
                    break;
                }
                zipOutStr.write(buffer, 0, length);
            }
            zipOutStr.closeEntry();
        } catch (Exception e) {
            throw new ZipException("writeFileToZip : " + e.toString());
        }
    }

    /**
     * Extracts a zip file to the specified directory.
     * @param zipPath path of zip file
     * @param outPath path of folder for zip file
     * @throws ZipException Zip Exception
     */
    public static void extract(String zipPath, String outPath) throws ZipException {
        Log.d("TP/ZipUtil", "extract start");
        String fullPath = "";
        try (FileInputStream fileinStr = new FileInputStream(zipPath);
                ZipInputStream zipInStr = new ZipInputStream(new BufferedInputStream(fileinStr))) {

            ZipEntry zipEntry = null;

            // Each read stops at the end of the current entry, so getNextEntry must advance before
            // the next file is written.
            while ((zipEntry = zipInStr.getNextEntry()) != null) {
                String zename = zipEntry.getName();

                // Entries that would escape the output folder are skipped
                if (hasParentReference(zename)) {
                    Log.e("TP/ZipUtil", "Skip unsafe zip entry");
                    continue;
                }

                makeZipEntryDir(zename, outPath);
                // The name is appended with no separator inserted, so it relies on outPath ending
                // in one or the entry name starting with one, as names built by toZip do.
                fullPath = outPath + zename;
                File saveFile = new File(fullPath);

                // Existing files and folders are left as they are rather than overwritten.
                if (!saveFile.exists()) {
                    if (zipEntry.isDirectory()) {
                        if (!saveFile.mkdirs()) {
                            Log.e("TP/ZipUtil", "Failed to make directory...");
                        }
                    } else {
                        writeZipToFile(saveFile, zipInStr);
                    }
                }
            }
        } catch (Exception e) {
            throw new ZipException("extract : " + e.toString());
        }
        Log.d("TP/ZipUtil", "extract end");
    }

    private static boolean hasParentReference(String entryName) {
        // Only whole segments equal to ".." match; a name such as "a..b/c" is kept.
        for (String part : entryName.split("/")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    private static void makeZipEntryDir(String zipEntry, String basePath) {
        String[] entry = zipEntry.split("/");
        int len = entry.length;

        // A name without a slash has no parent to create; "/".split("/") yields an empty array,
        // hence the len 0 case.
        if (len == 1 || len == 0) {
            return;
        }

        String dirTree = basePath;
        // All segments but the last are folders, e.g. "sms/x/a.json" creates basePath/sms and then
        // basePath/sms/x, in that order so each mkdir has its parent.
        for (int i = 0; i < len - 1; i++) {
            dirTree = dirTree + File.separator + entry[i];
            File newDir = new File(dirTree);
            if (!newDir.exists()) {
                if (!newDir.mkdir()) {
                    Log.e("TP/ZipUtil", "Failed to make directory...");
                }
            }
        }
    }

    private static void writeZipToFile(File newFile, ZipInputStream zipInStr) throws ZipException {
        try (FileOutputStream fout = new FileOutputStream(newFile);
                BufferedOutputStream bufferOutStr = new BufferedOutputStream(fout, 4096)) {
            int length = 0;
            int BUFFER_SIZE = 4096;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Reads return -1 at the end of the current entry, not the end of the archive, so only
            // this entry's bytes are copied.
            while ((length = zipInStr.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bufferOutStr.write(buffer, 0, length);
            }

            bufferOutStr.flush();
        } catch (Exception e) {
            throw new ZipException("writeZipToFile : " + e.toString());
        }
    }
}
