/*
 * Wraps the library's FileShareHelper so that files can be moved or copied between a local
 * directory and the document URIs carried in an intent. The constructor reads those URIs once into
 * a list that every instance method then uses. If reading them fails, the list stays empty, and
 * the move and copy methods then throw or only log.
 */
package com.android.providers.telephony.backup.smartswitch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.samsung.android.smartswitchfileshare.FileShareHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileShareHelperWrapper {

    private static final String TAG = "TP/FileShareHelperWrapper";

    private final FileShareHelper mFileShareHelper;
    /**
     * Filled only by the constructor; it stays empty when the helper rejects the intent.
     */
    private final List<Uri> mDocumentUris = new ArrayList<>();

    public FileShareHelperWrapper(Context ctx, Intent intent, String srcOrDest) {

        mFileShareHelper = new FileShareHelper(ctx, srcOrDest);
        try {
            mDocumentUris.addAll(mFileShareHelper.getPathUris(intent));
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Failed to get documentUris");
        }
    }

    /**
     * Builds a separate helper for a single lookup and leaves no list behind; unlike the
     * constructor, this does not catch IllegalArgumentException.
     */
    public static List<Uri> getPathUris(Context ctx, Intent intent) {
        FileShareHelper fileShareHelper = new FileShareHelper(ctx, "");
        return fileShareHelper.getPathUris(intent);
    }

    public List<Uri> getPathUris() {
        return mDocumentUris;
    }

    public void moveUrisToDir(File toRootDir) throws Exception {

        // Only a list of two or more URIs is moved. With zero or one URI, the call throws if the
        // target directory cannot be listed or is empty, and otherwise keeps the files already
        // there.
        if (mDocumentUris.size() > 1) {
            int move = mFileShareHelper.move(mDocumentUris, toRootDir);
            Log.d(TAG, "moveUrisToDir toUri: " + mDocumentUris.get(0) +", cnt: " + move);
        } else if (toRootDir.list() == null || toRootDir.list().length <= 0) {
            throw new Exception("moveUrisToDir invalid documentUri");
        } else {
            Log.d(TAG, "moveUrisToDir already has files for restore");
        }
    }

    public void moveFileToDirUris(File fromFile) throws Exception {

        if (mDocumentUris.size() > 0) {
            mFileShareHelper.move(fromFile, mDocumentUris.get(0));
        } else {
            throw new Exception("moveFileToDirUris invalid documentUri");
        }
    }

    /**
     * Same move as moveFileToDirUris, but a missing URI or a failed move is only logged.
     */
    public void moveFileToDirUrisWithCatch(File fromFile) {

        try {
            if (mDocumentUris.size() > 0) {
                mFileShareHelper.move(fromFile, mDocumentUris.get(0));
            } else {
                Log.i(TAG, "moveFileToDirUrisWithCatch invalid documentUri");
            }
        } catch (Exception e) {
            Log.i(TAG, "moveFileToDirUrisWithCatch e : " + e);
        }
    }

    /**
     * Copies only to the first URI and returns the helper's copy result; with no URIs it throws
     * IllegalArgumentException without a message.
     */
    public int copyToPathUri(File fromDir) throws IllegalArgumentException, IOException {

        if (mDocumentUris.size() > 0) {
            return mFileShareHelper.copy(fromDir, mDocumentUris.get(0));
        }
        throw new IllegalArgumentException();
    }
}
