/*
 * Exposes the app's data directory through the storage access framework as one root, so a backup
 * tool can list, open, create and delete files beneath it. Each document call turns a document id
 * into a File with BnrDocumentsProviderUtil, then acts on the filesystem, and created files are
 * turned back into ids the same way. queryRoots returns null unless the caller passes the
 * granted-package check. createDocument keeps new names inside their parent directory and grants
 * the SCloud package access to each new document, using the mode flags held on the parent.
 */
package com.android.providers.telephony.backup.smartswitch;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import com.android.providers.telephony.R;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.secutil.BnrDocumentsProviderUtil;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class BnrDocumentsProvider extends DocumentsProvider {

    private static final String TAG = "TP/BnRDocumentProvider";

    private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
        Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE,
        Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES
    };

    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE
    };

    /**
     * Set once in onCreate to the app's data directory; the root's document id and free space both
     * come from it.
     */
    private File mBaseDir;

    @Override
    public boolean onCreate() {

        Log.d(TAG, "onCreate");
        mBaseDir = getContext().getDataDir();
        return true;
    }

    /**
     * A null projection means the caller wants every column. MatrixCursor.RowBuilder.add(name,
     * value) skips names missing from a narrower projection, so the rows below need no change.
     */
    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator is
     * appended so that "/d/app" does not count as containing "/d/app2/f", and the directory is not
     * counted as inside itself. An IOException yields false, which callers treat as a rejection.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    //Root
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {

        Log.i(TAG, "queryRoots");

        File file = mBaseDir;
        MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
        final MatrixCursor.RowBuilder row = result.newRow();
        Context ctx = getContext();
        String callingPackage = getCallingPackage();
        // Callers without the COM_WSSNPS grant get null rather than a root, so they see no entry
        // point at all.
        if (!SecProviderUtil.isGrantedPackage(ctx, "com.wssnps.permission.COM_WSSNPS", callingPackage)) {
            Log.i(TAG, "queryRoots is not granted package: " + callingPackage);
            return null;
        }
        row.add(Root.COLUMN_ROOT_ID, "root");
        // The root advertises creating documents, recents and search.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_SEARCH);
        row.add(Root.COLUMN_TITLE, ctx.getPackageName());
        row.add(Root.COLUMN_DOCUMENT_ID, BnrDocumentsProviderUtil.getDocIdForFile(ctx, file));
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher_phone);
        // Reports the free space of the partition that holds the data directory.
        row.add(Root.COLUMN_AVAILABLE_BYTES, file.getFreeSpace());
        return result;
    }

    //Document
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {

        Log.d(TAG, "queryDocument : " + documentId);
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        // Here the id is passed with a null File, whereas queryChildDocuments passes a File with a
        // null id.
        BnrDocumentsProviderUtil.includeFile(getContext(), result, documentId, null);
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {

        Log.d(TAG, "queryChildDocuments, parentDocumentId: " + parentDocumentId + " sortOrder: " + sortOrder);
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        final File parent = BnrDocumentsProviderUtil.getFileForDocId(getContext(), parentDocumentId);
        // listFiles returns null when the parent is not a directory or cannot be read, and the
        // cursor then comes back empty.
        final File[] files = parent.listFiles();
        if (files != null) {
            for (File file : files) {
                BnrDocumentsProviderUtil.includeFile(getContext(), result, null, file);
            }
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {

        final File file = BnrDocumentsProviderUtil.getFileForDocId(getContext(), documentId);
        // parseMode turns strings such as "r", "w" or "rwt" into open flags and throws
        // IllegalArgumentException for an unrecognised mode.
        final int accessMode = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(file, accessMode);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {

        Context ctx = getContext();
        // The parent URI is built first because the caller's permission modes on it are copied to
        // the new child.
        Uri parentUri = DocumentsContract.buildDocumentUri(
            "com.android.providers.telephony.bnr_documents", parentDocumentId);
        final File parent = BnrDocumentsProviderUtil.getFileForDocId(ctx, parentDocumentId);
        final File file = new File(parent.getPath(), displayName);
        // A display name such as "../x" resolves outside the parent and is refused before anything
        // is written.
        if (!isInsideDir(parent, file)) {
            throw new FileNotFoundException("Failed to create document with name "+ displayName +" and documentId "+ parentDocumentId);
        }
        try {
            // The directory MIME type creates the directory along with any missing parents; any
            // other type creates an empty file.
            if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                file.mkdirs();
            } else {
                file.createNewFile();
                file.setWritable(true);
                file.setReadable(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is rethrown as FileNotFoundException because that is the only
            // checked exception this override may throw.
            throw new FileNotFoundException("Failed to create document with name "+ displayName +" and documentId "+ parentDocumentId);
        }

        final String childDocumentId = BnrDocumentsProviderUtil.getDocIdForFile(ctx, file);
        Uri uri = DocumentsContract.buildDocumentUri(
            "com.android.providers.telephony.bnr_documents", childDocumentId);
        String callingPackage = getCallingPackage();
        int grantFlag = BnrDocumentsProviderUtil.getCallingOrSelfUriPermissionModeFlags(ctx, parentUri);
        // Only the SCloud package receives a grant for the new document, and it gets the same mode
        // flags as on the parent.
        if ("com.samsung.android.scloud".equals(callingPackage)) {
            ctx.grantUriPermission(callingPackage, uri, grantFlag);
        }
        Log.d(TAG, String.format(Locale.ENGLISH, "createDocument ret [%s]", childDocumentId));
        return childDocumentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {

        Log.d(TAG, "deleteDocument");
        final File file = BnrDocumentsProviderUtil.getFileForDocId(getContext(), documentId);
        // A positive return from BnRUtils.delete counts as success; anything else is reported as
        // FileNotFoundException.
        if (BnRUtils.delete(file) > 0) {
            Log.i(TAG, "Deleted file with id "+ documentId);
        } else {
            throw new FileNotFoundException("Failed to delete document with id "+ documentId);
        }
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {

        final File file = BnrDocumentsProviderUtil.getFileForDocId(getContext(), documentId);
        return BnrDocumentsProviderUtil.getTypeForFile(file);
    }
}
