/*
 * Maps files under the app's data directory to document IDs of the form "root:<relative path>" and
 * back, builds document cursor rows for them, and manages the URI grants and enabled state of the
 * backup documents provider. getDocIdForFile and getFileForDocId are inverses: the first strips
 * the data-directory prefix, and the second rejoins it and refuses any result whose canonical path
 * leaves that directory. Granting builds a document URI from the file's ID. Disabling the provider
 * revokes the grant on the provider's root document URI.
 */
package com.android.providers.telephony.secutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.providers.telephony.backup.smartswitch.BnrDocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class BnrDocumentsProviderUtil {
    public static void includeFile(Context context, MatrixCursor result, String docId, File file)
            throws FileNotFoundException {
        // The file argument is used only when docId is null. The row is always built from the file
        // that docId resolves back to, so a missing or out-of-root target throws here.
        String documentId = docId;
        if (documentId == null) {
            documentId = getDocIdForFile(context, file);
        }
        File docFile = getFileForDocId(context, documentId);
        String displayName = docFile.getName();
        String mimeType = getTypeForFile(docFile);
        int flags = getFlags(docFile, mimeType);
        MatrixCursor.RowBuilder row = result.newRow();
        row.add("document_id", documentId);
        row.add("_display_name", displayName);
        row.add("_size", Long.valueOf(docFile.length()));
        row.add("mime_type", mimeType);
        row.add("last_modified", Long.valueOf(docFile.lastModified()));
        row.add("flags", Integer.valueOf(flags));
    }

    /**
     * Combines raw flag bits: writable directories get 8 and writable files 6, and image MIME
     * types add 1. A writable "image/png" file yields 7, and a read-only directory yields 0.
     */
    private static int getFlags(File file, String mimeType) {
        int flags = 0;
        if (file.isDirectory()) {
            if (file.isDirectory() && file.canWrite()) {
                flags = 0 | 8;
            } else {
                flags = 0 | 0;
            }
        } else if (file.canWrite()) {
            flags = 0 | 6;
        }
        if (mimeType.startsWith("image/")) {
            flags |= 1;
        }
        return flags;
    }

    public static String getDocIdForFile(Context context, File file) throws FileNotFoundException {
        if (file == null) {
            throw new FileNotFoundException("file is null");
        }
        String rootPath = context.getDataDir().getPath();
        String path = file.getAbsolutePath();
        // Throws unless the root path occurs somewhere in the absolute path.
        if (path.indexOf(rootPath) < 0) {
            throw new FileNotFoundException(String.format("[%s] is not in rootPath[%s]", path, rootPath));
        }
        // Example: root "/data/user/0/p" and file "/data/user/0/p/files/a.txt" give "files/a.txt",
        // returned as "root:files/a.txt"; the root itself gives "root:".
        String docId = rootPath.equals(path) ? "" : rootPath.endsWith(File.separator)
                ? path.substring(rootPath.length())
                : path.substring(rootPath.length() + 1);
        Log.i("TP/BnrDocumentsProvider", String.format(Locale.ENGLISH, "getDocIdForFile path[%s], docId[%s]", new Object[]{file, "root:" + docId}));
        return "root:" + docId;
    }

    public static File getFileForDocId(Context context, String docId) throws FileNotFoundException {
        if (TextUtils.isEmpty(docId)) {
            throw new FileNotFoundException("docId is empty");
        }
        File rootPath = context.getDataDir();
        if (docId.equals("root")) {
            return rootPath;
        }
        // Searches from index 1 so the text before the colon is non-empty. For "root:files/a.txt"
        // the colon is at 4, and the relative path is "files/a.txt".
        int splitIndex = docId.indexOf(':', 1);
        if (splitIndex < 0) {
            throw new FileNotFoundException("Missing root for " + docId);
        }
        File target = new File(rootPath, docId.substring(splitIndex + 1));
        if (!isUnderRoot(rootPath, target)) {
            throw new FileNotFoundException("Invalid path for " + docId);
        }
        if (!target.exists()) {
            throw new FileNotFoundException("Missing file for " + docId + " at " + target);
        }
        return target;
    }

    private static boolean isUnderRoot(File root, File target) {
        try {
            String rootCanonical = root.getCanonicalPath();
            String targetCanonical = target.getCanonicalPath();
            // Appending a separator stops a sibling such as "/data/p2" from passing as under
            // "/data/p". Comparing canonical paths also resolves ".." segments and symbolic links
            // before the test.
            String rootPrefix = rootCanonical.endsWith(File.separator)
                    ? rootCanonical : rootCanonical + File.separator;
            return targetCanonical.equals(rootCanonical) || targetCanonical.startsWith(rootPrefix);
        } catch (IOException e) {
            // Any failure to canonicalize is treated as outside the root.
            return false;
        }
    }

    public static String getTypeForFile(File file) {
        if (file.isDirectory()) {
            return "vnd.android.document/directory";
        }
        return getTypeForName(file.getName());
    }

    public static String getTypeForName(String name) {
        String extension;
        int lastDot = name.lastIndexOf('.');
        // Uses the text after the last dot, so "a.tar.gz" is looked up by "gz". A name with no
        // dot, or with an unknown extension, falls back to a generic binary type.
        if (lastDot >= 0 && (extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(lastDot + 1))) != null) {
            return extension;
        }
        return "application/octet-stream";
    }

    public static int getCallingOrSelfUriPermissionModeFlags(Context context, Uri uri) {
        int flags = 0;
        // Each access mode is checked separately and added as its own bit, so a caller holding
        // both gets 3 and one holding neither gets 0.
        if (context.checkCallingOrSelfUriPermission(uri, 1) == 0) {
            flags = 0 | 1;
        }
        if (context.checkCallingOrSelfUriPermission(uri, 2) == 0) {
            flags |= 2;
        }
        return flags;
    }

    public static void revokeUriPermission(Context context) {
        Uri targetUri = DocumentsContract.buildDocumentUri("com.android.providers.telephony.bnr_documents", "");
        Log.d("TP/BnrDocumentsProvider", "revokeUriPermission : " + targetUri.toString());
        context.revokeUriPermission("com.samsung.android.scloud", targetUri, 3);
    }

    public static Uri getGrantedDocumentUri(Context context, File file, int modeFlags) {
        Uri uri;
        try {
            // Any exception, including a file outside the data directory, is logged and turned
            // into a null return, so callers must check for null.
            uri = DocumentsContract.buildDocumentUri("com.android.providers.telephony.bnr_documents", getDocIdForFile(context, file));
            context.grantUriPermission("com.samsung.android.scloud", uri, modeFlags);
        } catch (Exception e) {
            Log.e("TP/BnrDocumentsProvider", "getGrantedSingleDocumentUri");
            e.printStackTrace();
            return null;
        }
        return uri;
    }

    public static void enableBnRDocumentProvider(Context context, boolean enable) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName cName = new ComponentName(context, BnrDocumentsProvider.class);
        // Only an explicit setting of 1 counts as on; the default state reads as off.
        boolean oldState = 1 == packageManager.getComponentEnabledSetting(cName);
        // Writes the setting only when it changes, but disabling always revokes the grant below,
        // even if the provider was already off.
        if (oldState != enable) {
            packageManager.setComponentEnabledSetting(cName, enable ? 1 : 0, 1);
        }
        if (!enable) {
            revokeUriPermission(context);
        }
        Log.i("TP/BnrDocumentsProvider", "enableBnRDocumentProvider : " + oldState + " > " + enable);
    }
}
