/*
 * Writes test input at absolute device paths and keeps just enough to undo it. That is the topmost
 * directory put had to create, or else the file itself if its directory existed and the file did
 * not. An existing file that gets overwritten is not recorded, so clean leaves it in place with
 * the new content.
 */
package com.android.providers.telephony;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Places input files at the fixed device paths the code reads, and removes what it created. */
public final class DeviceFiles {
    public static final String APP_DIR = "/data/user_de/0/com.android.providers.telephony";
    private final List<File> mCreated = new ArrayList<>();

    public File put(String path, String content) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        File top = dir;
        // Climbs while the parent is missing. Example: for "/a/b/c.txt" with only "/" existing,
        // top stops at /a, which is recorded and later deleted with everything under it.
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!top.exists()) {
            mCreated.add(top);
        } else if (!file.exists()) {
            mCreated.add(file);
        }
        dir.mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The list is not cleared, so a second call deletes the same paths again.
     */
    public void clean() {
        for (File f : mCreated) {
            delete(f);
        }
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
