/*
 * Stand-in for the transfer app's file-share library, which no registry serves.
 * A request names its documents in the String extra "PATH_URIS", URIs separated by ',': the first is
 * the folder the transfer app shares, the others are the documents in it. file:// URIs are plain
 * paths; content:// URIs are documents of a documents provider, reached through the ContentResolver.
 */
package com.samsung.android.smartswitchfileshare;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileShareHelper {
    private static final String TAG = "FileShareHelper";

    private final ContentResolver mResolver;

    public FileShareHelper(Context context, String srcOrDest) {
        mResolver = context.getContentResolver();
    }

    public List<Uri> getPathUris(Intent intent) {
        String uris = intent.getStringExtra("PATH_URIS");
        if (TextUtils.isEmpty(uris)) {
            throw new IllegalArgumentException("no PATH_URIS in the request");
        }
        List<Uri> list = new ArrayList<>();
        for (String uri : uris.split(",")) {
            list.add(Uri.parse(uri.trim()));
        }
        return list;
    }

    /** Moves the documents after the folder into dir and returns how many were moved. */
    public int move(List<Uri> uris, File dir) {
        int moved = 0;
        for (Uri uri : uris.subList(1, uris.size())) {
            try {
                copy(uri, new File(dir, getName(uri)));
                delete(uri);
                moved++;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "move " + uri + " failed: " + e);
            }
        }
        return moved;
    }

    /** Moves the file into the folder. */
    public void move(File file, Uri folder) throws IOException {
        copy(file, folder);
        file.delete();
    }

    /** Copies the file into the folder under its own name and returns the number of files copied. */
    public int copy(File file, Uri folder) throws IOException {
        Uri target;
        if ("file".equals(folder.getScheme())) {
            target = Uri.fromFile(new File(folder.getPath(), file.getName()));
        } else {
            target = DocumentsContract.createDocument(mResolver, folder,
                    "application/octet-stream", file.getName());
            if (target == null) {
                throw new IOException("cannot create " + file.getName() + " in " + folder);
            }
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = openOutput(target)) {
            in.transferTo(out);
        }
        return 1;
    }

    private void copy(Uri uri, File dst) throws IOException {
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : mResolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(dst)) {
            in.transferTo(out);
        }
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        return "file".equals(uri.getScheme())
                ? new FileOutputStream(uri.getPath()) : mResolver.openOutputStream(uri, "wt");
    }

    private String getName(Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            try (Cursor c = mResolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    private void delete(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            new File(uri.getPath()).delete();
        } else {
            DocumentsContract.deleteDocument(mResolver, uri);
        }
    }
}
