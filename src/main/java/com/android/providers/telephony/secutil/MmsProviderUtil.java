/*
 * Static helpers for the MMS provider: they normalize incoming column values, create spam copies
 * of MMS rows with their part files, delete MMS messages across the pdu, part, addr and words
 * tables along with their media files, and keep secret-mode RCS rows in the im and ft tables in
 * step with linked pdu rows. Most deletes first query the matching row ids. They then remove
 * dependent part and addr rows before the pdu rows, using literal " IN (...)" id lists.
 * deleteMultipleMessage drops the pdu delete triggers around the bulk delete, recreates them in a
 * finally block and then refreshes each touched thread; deleteSpamMessages does the same for
 * spam_pdu inside a transaction. RCS and MMS rows are linked by the tuple match that
 * getRcsSelectionFromMms and getMmsSelectionFromRcs build.
 */
package com.android.providers.telephony.secutil;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.OpenableColumns;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Addr;
import android.provider.Telephony.Mms.Part;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.TelephonyPermissions;
import com.android.internal.telephony.util.TelephonyUtils;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.seccommon.MessageConstant;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.google.android.mms.ContentType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.ToIntBiFunction;

import org.mime4j.decoder.DecoderUtil;

/**
 * Has no fields; every method is static and works only on the database, values, uri and context
 * passed in.
 */
public class MmsProviderUtil {
    /**
     * Rewrites the projection array in place so a request for the OpenableColumns display name
     * column is served from the cl column under that alias. Only the first match is rewritten, and
     * a null or empty projection is left as is. For example {"_id", "_display_name"} becomes
     * {"_id", "cl as _display_name"}.
     */
    public static void makeDisplayName(String[] projection) {
        if (projection == null || projection.length == 0) {
            return;
        }

        int length = projection.length;
        for (int i = 0; i < length; i++) {
            if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) {
                projection[i] = "cl as " + OpenableColumns.DISPLAY_NAME;
                return;
            }
        }
    }

    /**
     * Turns a raw content location into a file-name-safe string. The text is read as ISO-8859-1
     * bytes, rebuilt with the platform default charset and passed through the MIME encoded-word
     * decoder. Every character in \ / : * ? " < > | is then stripped. A non-empty result is
     * encoded as UTF-8 bytes and handed to MmsSmsProvider.toIsoString; an empty result is returned
     * as "".
     */
    public static String getEncodedContentLocation(String contentLocation) {
        String encoding_type = "iso-8859-1";
        byte[] rawByte = getBytesByCharSet(contentLocation, encoding_type);
        String subject = new String(rawByte);
        String decodedSubject = DecoderUtil.decodeEncodedWords(subject);
        String encodedContentLocation = "";
        // StringTokenizer treats each listed character as a delimiter and does not return
        // delimiters, so joining the tokens drops them; e.g. "a/b:c.jpg" becomes "abc.jpg".
        StringTokenizer st = new StringTokenizer(decodedSubject, "\\/:*?\"<>|");
        while (st.hasMoreTokens()) {
            encodedContentLocation += st.nextToken();
        }

        // Skips the re-encode when the input was empty or consisted only of delimiters, so the
        // caller gets "" directly.
        if (!TextUtils.isEmpty(encodedContentLocation)) {
            encoding_type = "utf-8";
            encodedContentLocation = MmsSmsProvider.toIsoString(
                    getBytesByCharSet(encodedContentLocation, encoding_type));
        }

        return encodedContentLocation;
    }

    /**
     * Reads the subject from values and writes any change to newValues. A null or empty subject is
     * ignored. A subject that ISO-8859-1 cannot represent is replaced by
     * MmsSmsProvider.toIsoString of its default-charset bytes, and its charset is set to 106.
     */
    public static void setMmsSubjectToIsoString(ContentValues values, ContentValues newValues) {
        String subject = values.getAsString(Mms.SUBJECT);
        if (!((subject == null) || (subject.length() == 0))) {
            if (!checkCodingScheme(subject, "ISO-8859-1")) {
                newValues.put(Mms.SUBJECT, MmsSmsProvider.toIsoString(subject.getBytes()));
                newValues.put(Mms.SUBJECT_CHARSET, 106);
                Log.e("TP/MmsProvider", "change Subject to ISO");
            }

            // Only a missing charset key in values triggers this default, so a subject that fits
            // ISO-8859-1 still gets 106 when the caller gave no charset.
            if (!values.containsKey(Mms.SUBJECT_CHARSET)) {
                newValues.put(Mms.SUBJECT_CHARSET, 106);
            }
        }
    }

    /**
     * Writes the address with separators stripped only when it passes the phone-number check. That
     * check uses MmsSmsProvider.isPhoneNumberEx when
     * MessageFeature.SEC_TP_TRANSACTION_CUSTOMIZE_KOREA is set and Mms.isPhoneNumber otherwise.
     * Addresses that fail the check are not written to newValues here.
     */
    public static void setMmsAddress(ContentValues values, ContentValues newValues) {
        String address = values.getAsString("address");
        boolean isPhoneNumberEx = MessageFeature.SEC_TP_TRANSACTION_CUSTOMIZE_KOREA ? MmsSmsProvider.isPhoneNumberEx(address)
               : Mms.isPhoneNumber(address);
        if (isPhoneNumberEx) {
            newValues.put("address",
                    PhoneNumberUtils.stripSeparators(address));
        }
    }

    /**
     * Returns false only when the text after the last dot is exactly "dcf", matched
     * case-sensitively. A null path, a path with no dot or any other extension returns true; e.g.
     * "/a/PART_1.dcf" gives false and "/a/PART_1.dm" gives true.
     */
    public static boolean needUpdateFileExtension(String path) {
        String extentionStr = null;

        if (path != null) {
            int dotPos = path.lastIndexOf(".");
            if (dotPos != -1) {
                extentionStr = path.substring(dotPos + 1);
            }
        }

        if ("dcf".equals(extentionStr)) {
            Log.v("TP/MmsProvider", "File extenstion is dcf. Don't need to change to fl.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The answer depends only on the MIME type string, through ContentType.isDrmType.
     */
    public static boolean changeModeMmsDrm(String mimeType) {
        return ContentType.isDrmType(mimeType);
    }

    /**
     * Acts only on paths ending in .dm or .dcf. A .dcf path is just logged. For a .dm path, a
     * sibling with the same base name and a .dcf extension is deleted if it exists; e.g.
     * /parts/PART_5.dm removes /parts/PART_5.dcf. The given file itself is not deleted here;
     * deleteConversationParts and deleteSpamParts delete it right after this call.
     */
    public static void removeConvertedDcf(String filePath) {
        int index = filePath.lastIndexOf('.');

        if (index < 0) {
            return;
        }

        String extension = filePath.substring(index + 1);
        if (!"dm".equals(extension) && !"dcf".equals(extension)) {
            return;
        }

        if ("dcf".equals(extension)) {
            Log.i("TP/MmsProvider", "unregister dcf file" + filePath);
        }

        if ("dm".equals(extension)) {
            String convertedDcf = filePath.substring(0, index) + ".dcf";
            File convertedDcfFile = new File(convertedDcf);
            if (convertedDcfFile.exists()) {
                Log.i("TP/MmsProvider", "unregister dm file" + filePath);
                Log.i("TP/MmsProvider",
                        "delete converted dm file" + convertedDcf);
                convertedDcfFile.delete();
            }
        }
    }

    /**
     * Inserts a copy of values into spam_pdu and returns the row id that SQLiteDatabase.insert
     * gives, which is -1 on failure. A missing date is filled in with the current time, and a
     * missing message box is filled in with msgBox unless msgBox is 0. Read is forced to 1 for any
     * msgBox other than Mms.MESSAGE_BOX_INBOX, even when values carries its own read flag.
     */
    public static long insertSpamMms(SQLiteDatabase db, ContentValues values, int msgBox) {
        boolean needDate = !values.containsKey(Mms.DATE);
        boolean needMsgBox = !values.containsKey(Mms.MESSAGE_BOX);
        ContentValues newValues = new ContentValues(values);

        if (needDate) {
            long now = System.currentTimeMillis();
            Log.v("TP/MmsProvider", "insertSpamMms() Mms.Date = " +
                    values.containsKey(Mms.DATE));
            // Dividing by 1000 stores seconds, e.g. 12345678 ms becomes 12345.
            newValues.put(Mms.DATE, Long.valueOf(now / 1000));
        }
        if (needMsgBox) {
            if (msgBox != 0) {
                newValues.put(Mms.MESSAGE_BOX, msgBox);
            }
        }
        if (msgBox != Mms.MESSAGE_BOX_INBOX) {
            newValues.put(Mms.READ, 1);
        }

        long rowId = db.insert("spam_pdu", null, newValues);

        return rowId;
    }

    /**
     * Takes the first path segment of uri as the owning spam message id and stores it as msg_id.
     * Returns the new row as a URI under SPAM_MMS_CONTENT_URI + "/spamaddr/", or null when the
     * insert gives a row id of 0 or less.
     */
    public static Uri insertSpamAddr(SQLiteDatabase db, ContentValues values, Uri uri) {
        ContentValues newValues = new ContentValues(values);
        String msgId = uri.getPathSegments().get(0);
        newValues.put(Mms.Addr.MSG_ID, msgId);

        long rowId = db.insert("spam_addr", null, newValues);
        if (rowId <= 0) {
            Log.e("TP/MmsProvider", "Failed to insert address: " + newValues);
            return null;
        }
        return Uri.parse(MessageConstant.MmsConstant.SPAM_MMS_CONTENT_URI + "/spamaddr/" + rowId);
    }

    /**
     * Inserts a spam_part row whose msg_id is the first path segment of uri. Plain-text and SMIL
     * parts get no file here. Any other type gets a _data path in the parts directory, named PART_
     * plus the current time in milliseconds, and an empty file is created there before the row is
     * written. Returns the row URI under SPAM_MMS_CONTENT_URI + "/spampart/", or null if the
     * insert fails.
     */
    public static Uri insertSpamPart(Context context, SQLiteDatabase db, ContentValues values,
            Uri uri) {
        ContentValues newValues = new ContentValues(values);
        String mid = uri.getPathSegments().get(0);
        newValues.put(Mms.Part.MSG_ID, mid);

        String contentType = values.getAsString(Mms.Part.CONTENT_TYPE);

        String path;

        boolean isTextType = ContentType.TEXT_PLAIN.equals(contentType);

        boolean isSmilType = ContentType.APP_SMIL.equals(contentType);
        // Text and SMIL bodies need no backing file, so path stays unassigned and _data is not set
        // on this branch.
        if (isTextType || isSmilType) {
            /* do nothing */
        } else {
            // getDir with mode 0 opens the app-private parts directory, creating it if absent; the
            // same directory holds ordinary part files, as deleteAllConversationMessages shows.
            path = context.getDir("parts", 0).getPath() + "/PART_"
                    + System.currentTimeMillis();

            boolean isDrmType = ContentType.isDrmType(contentType);
            // For DRM types the extension of the content location is appended, so "song.dm" turns
            // PART_123 into PART_123.dm. With no content location, or no dot in it, the path gets
            // no extension.
            if (isDrmType) {
                String oriPath = path;
                Log.v("TP/MmsProvider", "Original path =" + oriPath);
                String contentLocation = values.getAsString(Mms.Part.CONTENT_LOCATION);
                int extensionDot = -1;
                if (contentLocation != null) {
                    extensionDot = contentLocation.lastIndexOf(".");
                }
                if (extensionDot != -1) {
                    String extension = contentLocation.substring(extensionDot + 1,
                            contentLocation.length());
                    path += "." + extension;
                    Log.v("TP/MmsProvider", "extension=" + extension + ", Final path=" + path);
                }
            }

            newValues.put(Mms.Part._DATA, path);
            File partFile = new File(path);
            // An existing file is reused. If creation fails, whether createNewFile returns false
            // or throws IOException, the method throws IllegalStateException before any row is
            // inserted.
            if (!partFile.exists()) {
                try {
                    if (!partFile.createNewFile()) {
                        throw new IllegalStateException("Unable to create new partFile: " + path);
                    }
                } catch (IOException ex) {
                    Log.e("TP/MmsProvider", "createNewFile", ex);
                    throw new IllegalStateException("Unable to create new partFile: " + path);
                }
            }
            // chmod 664 makes the DRM file group-writable and world-readable; a failure is only
            // logged and the row insert still goes ahead.
            if (isDrmType) {
                try {
                    // Pass the path as a single argument so it is never split into extra arguments
                    Runtime.getRuntime().exec(new String[] {"chmod", "664", path});
                } catch (IOException ex) {
                    Log.e("TP/MmsProvider",
                            "MmsProvider : drm media file permission change failed "
                                    + path);
                }
            }
        }

        long rowId = db.insert("spam_part", null, newValues);
        if (rowId <= 0) {
            Log.e("TP/MmsProvider", "MmsProvider.insert: failed! " + newValues);
            return null;
        }
        return Uri.parse(MessageConstant.MmsConstant.SPAM_MMS_CONTENT_URI + "/spampart/" + rowId);
    }

    /**
     * True only when uri has the query parameter deleteMultipleMessages with the exact value
     * "true"; any other value, or no parameter, gives false.
     */
    public static boolean isDeleteMultipleMessage(Uri uri) {
        String multipleMessages = uri.getQueryParameter("deleteMultipleMessages");
        return "true".equals(multipleMessages);
    }

    /**
     * Same as the six-argument form with checkRcs true, so linked secret-mode RCS rows are deleted
     * too.
     */
    public static int deleteMultipleMessage(Context context, Uri uri, SQLiteDatabase db,
            String selection, String[] selectionArgs) {
        return deleteMultipleMessage(context, uri, db, selection, selectionArgs, true);
    }


    /**
     * Deletes the pdu rows matching selection along with their parts, addresses and, when checkRcs
     * is set, the linked RCS rows, then recomputes every thread those pdus belonged to. The pdu
     * delete triggers are dropped for the duration and recreated in finally, even when the delete
     * throws. An exception is logged and leaves count at 0, which also skips the thread updates.
     * Returns the summed count from deletePduMessages.
     */
    public static int deleteMultipleMessage(Context context, Uri uri, SQLiteDatabase db,
            String selection, String[] selectionArgs, boolean checkRcs) {
        Set<Long> threadIds = new HashSet<Long>();
        int count = 0;
        long beforeCal = System.currentTimeMillis();
        try {
            MmsSmsDatabaseHelper.dropTriggersDeleteOnPdu(db);
            count = deletePduMessages(context, db, selection, selectionArgs, uri, threadIds, checkRcs);
        } catch (Exception e) {
            Log.e("TP/MmsProvider", "deleteMultipleConversation() : delete mms failed!", e);
        } finally {
            // Recreate the pdu delete triggers dropped before.
            MmsSmsDatabaseHelper.createTriggersDeleteOnPdu(db);
        }
        // Lets update thread records for multiple messages
        if (count > 0 && threadIds.size() > 0) {
            // deletePduMessages filled threadIds with the thread of each matched pdu; the set
            // removes duplicates, so each thread is updated once.
            for (Long thread_id : threadIds) {
                MmsSmsDatabaseHelper.updateThread(db, thread_id);
            }
        }
        long afterCal = System.currentTimeMillis();
        Log.d("TP/MmsProvider", "delete() = " + (afterCal - beforeCal) + "ms");
        return count;
    }

    /**
     * Always includes the RCS cleanup; a null threadIds is accepted and replaced by a local set.
     */
    public static int deletePduMessages(Context context, SQLiteDatabase db, String selection,
            String[] selectionArgs, Uri uri, Set<Long> threadIds) {
        return deletePduMessages(context, db, selection, selectionArgs, uri, threadIds, true);
    }

    /**
     * Collects the ids and thread ids of matching pdu rows, then deletes their part rows and
     * files, their addr rows, optionally the linked RCS rows, and last the pdu rows. The RCS step
     * must come before the pdu delete because its selection finds the linked rows through a
     * subquery on pdu. The result adds up part and words rows, addr rows and pdu rows; e.g. one
     * message with two parts, one address and no words rows gives 2 + 1 + 1 = 4.
     */
    private static int deletePduMessages(Context context, SQLiteDatabase db, String selection,
            String[] selectionArgs, Uri uri, Set<Long> threadIds, boolean checkRcs) {
        // Extract the MID for rows to delete.
        final Set<Long> threadIdSet = threadIds == null ? new HashSet<>() : threadIds;
        final List<Long> mids = new ArrayList<>();
        try (final Cursor cursor = db.query("pdu",
                                            new String[] {Mms._ID, Mms.THREAD_ID},
                                            selection,
                                            selectionArgs,
                                            null,
                                            null,
                                            null)) {
            while (cursor.moveToNext()) {
                mids.add(cursor.getLong(0));
                threadIdSet.add(cursor.getLong(1));
            }
        } catch (Exception e) {
            // A failed query is logged and keeps whatever ids were read before it; with no ids the
            // method returns 0 without touching any table.
            Log.e("TP/MmsProvider", "deletePduMessages(): Failed to collecting pdu ids", e);
        }
        if (mids.isEmpty()) {
            return 0;
        }

        // The ids are longs joined into a literal list, e.g. ids 4 and 9 give " IN (4,9)", so the
        // deletes below take no arguments.
        String idsIn = " IN (" + TextUtils.join(",", mids) + ")";
        int count = deleteConversationParts(db, Part.MSG_ID + idsIn, null);
        count += db.delete("addr", Addr.MSG_ID + idsIn, null);
        if (checkRcs) {
            deleteRcsWithMmsSelection(db, Mms._ID + idsIn, null);
        }
        int deletedRows = db.delete("pdu", Mms._ID + idsIn, null);
        count += deletedRows;
        // The broadcast is sent only when pdu rows were actually removed and both context and uri
        // are given; deleteMmsWithRcsSelection passes nulls, so it never triggers one.
        if (deletedRows > 0 && context != null && uri != null) {
            // Notify changes for all messages and threads
            Intent intent = new Intent("android.intent.action.CONTENT_CHANGED");
            intent.putExtra("deleted_contents", uri);
            Log.d("TP/MmsProvider", "deletePduMessages(): CONTENT_CHANGED_ACTION");
            context.sendBroadcast(intent);
        }
        return count;
    }

    /**
     * Deletes the pdu rows matching selection and returns only the number of pdu rows deleted.
     * When the selection matches every pdu row and spam_pdu is empty, it clears the whole part and
     * addr tables, the words rows with table_to_use=2 and every file in the parts directory.
     * Otherwise it removes parts and addresses by the collected ids. Any exception is logged and
     * gives 0.
     */
    public static int deleteAllConversationMessages(Context context, SQLiteDatabase db,
            String selection, String[] selectionArgs, Uri uri) {
        // Collect ids of the pdus to delete.
        final List<Long> mmsIds = new ArrayList<>();
        try (final Cursor cursorPduWithSelection = db.query("pdu", // target table
                                                               new String[] {Mms._ID}, // project
                                                               selection, // selection
                                                               selectionArgs, //args
                                                               null, // groupby
                                                               null, // having
                                                               null); //orderby
                final Cursor cursorPduWithoutSelection = db.query("pdu",
                                                                   new String[] {Mms._ID},
                                                                   null,
                                                                   null,
                                                                   null,
                                                                   null,
                                                                   null)) {
            int cursorCount = cursorPduWithSelection.getCount();
            int pduCountWithoutSelection = cursorPduWithoutSelection.getCount();

            // Nothing matched: return before counting spam rows or deleting anything.
            if (0 == cursorCount) {
                return 0;
            }
            int spamCount = 0;
            try (Cursor cursorSpam = db.query("spam_pdu", // target table
                    new String[] { Mms._ID }, // project
                    null, // selection
                    null, // args
                    null, // groupby
                    null, // having
                    null)) { // orderby
                spamCount = cursorSpam.getCount();
            } catch (Exception ex) {
                // A failed spam count leaves spamCount at 0, which still allows the whole-table
                // branch below.
                Log.d("TP/MmsProvider",
                        "deleteAllConversationMessages(): Failed to count spam pdu", ex);
            }

            while (cursorPduWithSelection.moveToNext()) {
                long msgId = cursorPduWithSelection.getLong(0);
                mmsIds.add(msgId);
            }
            String idsIn = " IN (" + TextUtils.join(",", mmsIds) + ")";
            int deletedCount = 0;
            // Spam must be absent because insertSpamPart puts spam part files in the same parts
            // directory, so wiping the directory and the part table is only done when no spam
            // messages exist.
            if (cursorCount == pduCountWithoutSelection && spamCount == 0) {
                db.delete("part", null, null);
                db.delete("addr", null, null);
                db.delete("words", "table_to_use=2", null);
                String mPartsDirectory = context.getDir("parts", 0).getPath();
                mPartsDirectory += File.separatorChar;
                File mFileDir = new File(mPartsDirectory);
                // File.list returns null when the directory cannot be read, which skips the loop
                // rather than throwing.
                String[] mFileList = mFileDir.list();

                if (null != mFileList) {
                    for (String mFileName : mFileList) {
                        File mFile = new File(mPartsDirectory + mFileName);
                        mFile.delete();
                    }
                }
            } else {
                deleteConversationParts(db, Part.MSG_ID + idsIn, null);
                db.delete("addr", Addr.MSG_ID + idsIn, null);
            }

            // RCS rows are removed while the pdu rows still exist, because the RCS selection finds
            // them through a subquery on pdu.
            deleteRcsWithMmsSelection(db, Mms._ID + idsIn, null);
            deletedCount = db.delete("pdu", Mms._ID + idsIn, null);
            if (deletedCount > 0) {
                Intent intent = new Intent("android.intent.action.CONTENT_CHANGED");
                intent.putExtra("deleted_contents", uri);
                Log.d("TP/MmsProvider",
                        "deleteAllConversationMessages(): CONTENT_CHANGED_ACTION");
                context.sendBroadcast(intent);
            }

            return deletedCount;
        } catch (Exception e) {
            Log.e("TP/MmsProvider", "deleteAllConversationMessages(): Collect pdu ids failed", e);
            return 0;
        }
    }

    /**
     * Deletes the part rows matching selection, their media files, and the words rows with
     * table_to_use=2 whose source_id is one of those part ids. Each file goes through
     * removeConvertedDcf first, so a .dm file's converted .dcf sibling goes too. A failure on one
     * row is logged and that row's id is not recorded, so its part row is kept. Returns part rows
     * plus words rows deleted, or 0 when nothing was collected.
     */
    public static int deleteConversationParts(SQLiteDatabase db, String selection,
            String[] selectionArgs) {
        List<Long> ret = new ArrayList<Long>();
        try (final Cursor c = db.query("part",
                new String[] { Part._DATA, Part._ID },
                selection, selectionArgs, null, null, null)) {

            while (c.moveToNext()) {
                try {
                    // Delete the associated media files...
                    String path = c.getString(0);
                    if (!TextUtils.isEmpty(path)) {
                        removeConvertedDcf(path);
                        File file = new File(path);
                        file.delete();
                    }
                    ret.add(c.getLong(1));
                } catch (Exception e) {
                    Log.e("TP/MmsProvider", "deleteConversationParts(): failed", e);
                }
            }
        } catch (Exception e) {
            // A failed query is logged; ids gathered before the failure are still deleted below.
            Log.e("TP/MmsProvider", "deleteConversationParts(): failed to collect deleting parts");
        }
        if (ret.isEmpty()) {
            return 0;
        }
        String idsIn = " IN (" + TextUtils.join(",", ret) + ")";
        int count = db.delete("part", Part._ID + idsIn, null);
        count += db.delete("words", "table_to_use=2 AND source_id" + idsIn, null);
        return count;
    }

    /**
     * Deletes spam_pdu rows matching selection, with their spam_part files and rows and their
     * spam_addr rows, in one transaction. The spam_pdu delete trigger is dropped throughout and
     * recreated in finally before the transaction ends. Parts and addresses are removed by the
     * collected ids, while spam_pdu itself is deleted with the caller's selection. An exception is
     * logged and the transaction ends unmarked, so its changes roll back.
     */
    public static int deleteSpamMessages(SQLiteDatabase db, String selection,
            String[] selectionArgs) {
        int count = 0;
        db.beginTransaction();
        try {
            MmsSmsDatabaseHelper.dropTriggerDeleteOnSpamPdu(db);
            List<Long> mids = new ArrayList<Long>();
            try (Cursor cursor = db.query("spam_pdu", new String[] {
                    Mms._ID
                    }, selection, selectionArgs, null, null, null)) {
                while (cursor.moveToNext()) {
                    mids.add(cursor.getLong(0));
                }
            } catch (Exception ex) {
                Log.e("TP/MmsProvider",
                        "deleteSpamMessage: Failed to collecting pdu ids", ex);
            }
            if (mids.isEmpty()) {
                // The early return still runs the finally block, so the trigger is recreated and
                // the transaction ended.
                return count;
            }
            count = deleteSpamParts(db,
                    SecProviderUtil.getSelectionIdsIn(Part.MSG_ID, mids), null);
            count += db.delete("spam_addr",
                    SecProviderUtil.getSelectionIdsIn(Mms.Addr.MSG_ID, mids), null);
            count += db.delete("spam_pdu", selection, selectionArgs);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e("TP/MmsProvider", "deleteSpamMessage fail : " + e.getMessage());
        } finally {
            MmsSmsDatabaseHelper.createTriggerDeleteOnSpamPdu(db);
            db.endTransaction();
        }
        return count;
    }

    /**
     * Deletes the file behind each matching spam_part row's _data, skipping null paths and missing
     * files and logging any throwable for a row, then deletes the rows with the same selection.
     * Returns only the spam_part row count.
     */
    private static int deleteSpamParts(SQLiteDatabase db, String selection,
            String[] selectionArgs) {
        final Cursor c = db.query("spam_part",
                new String[] {
                    "_data"
                }, selection, selectionArgs, null, null, null);

        try {
            while (c != null && c.moveToNext()) {
                try {
                    // Delete the associated media files...
                    String path = c.getString(0);
                    if (path == null) {
                        continue;
                    }
                    removeConvertedDcf(path);

                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Throwable t) {
                    Log.e("TP/MmsProvider", t.getMessage(), t);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return db.delete("spam_part", selection, selectionArgs);
    }

    // Check MMS part: return true if deleting whole Mms part
    public static boolean isDeleteAllMmsPart(SQLiteDatabase db, int deleteCount) {
        // Retrive whole Mms count
        int partCount = 0;
        // Counts every pdu row with no selection, so the result compares deleteCount against the
        // whole table.
        try (Cursor cursor = db.query("pdu",
                new String[] {
                        Mms._ID
                }, null, null, null, null, null)) {
            if (cursor != null) {
                partCount = cursor.getCount();
            }
        }
        // Check spam Mms count
        int spamCount = 0;
        try (Cursor cursor = db.query("spam_pdu",
                new String[] {
                        Mms._ID
                }, null, null, null, null, null)) {
            if (cursor != null) {
                spamCount = cursor.getCount();
            }
        }
        // E.g. deleteCount 5 with 5 pdu rows and no spam rows gives true; the same counts with one
        // spam_pdu row give false.
        return (deleteCount == partCount) && (spamCount == 0);
    }

    /**
     * True when d_rpt_st or rr_st in values is a positive integer; a missing, null or non-positive
     * value does not count.
     */
    public static boolean isUpdateDeliveryReadReportStatus(ContentValues values) {
        return isUpdateDeliveryReportStatus(values) || isUpdateReadReportStatus(values);
    }

    /**
     * getAsInteger is called twice: first to rule out a missing or unconvertible value, then to
     * compare it with 0.
     */
    private static boolean isUpdateDeliveryReportStatus(ContentValues values) {
        return values != null
                && values.getAsInteger("d_rpt_st") != null
                && (values.getAsInteger("d_rpt_st") > 0);
    }

    private static boolean isUpdateReadReportStatus(ContentValues values) {
        return values != null
                && values.getAsInteger("rr_st") != null
                && (values.getAsInteger("rr_st") > 0);
    }

    /**
     * Increments the matching counter by one in SQL rather than writing the supplied value, so
     * values only selects which column moves, and delivery status wins when both are positive.
     * selection is appended as it is, with no arguments. Returns 1 whenever a statement ran, not
     * the number of rows changed, and 0 when neither column qualifies.
     */
    public static int updateDeliveryReadReportStatus(SQLiteDatabase db, String table,
            ContentValues values, String selection) {
        if (isUpdateDeliveryReportStatus(values)) {
            Log.d("TP/MmsProvider", "d_rpt_st+1");
            db.execSQL("update " + table + " SET d_rpt_st = d_rpt_st+1 "
                    + "where " + selection);
            return 1;
        } else if (isUpdateReadReportStatus(values)) {
            Log.d("TP/MmsProvider", "rr_st+1");
            db.execSQL("update " + table + " SET rr_st = rr_st+1 "
                    + "where " + selection);
            return 1;
        }
        return 0;
    }

    /**
     * Returns an empty array instead of throwing for an unsupported charset name;
     * getEncodedContentLocation then ends up returning "".
     */
    public static byte[] getBytesByCharSet(String input, String encoding_type) {
        try {
            return input.getBytes(encoding_type);
        }
        catch (Exception ex) {
            Log.e("TP/MmsProvider", encoding_type + " must be supported!", ex);
            return new byte[0];
        }
    }

    public static boolean checkCodingScheme(String input, String encoding_type) {
        // Charset.forName throws for an unknown or illegal name, and this method does not catch
        // it; otherwise the result is true when every character of input can be encoded.
        CharsetEncoder encoder = Charset.forName(encoding_type).newEncoder();
        if (encoder.canEncode(input)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * containsKey is true even when the key holds null, so any read or seen key counts, whatever
     * its value.
     */
    public static boolean isUpdateReadSeen(ContentValues values) {
        return values != null && (values.containsKey("read")
                || values.containsKey("seen"));
    }

    /**
     * Builds a selection for the im and ft tables. It matches rows whose (imdn_message_id, mapped
     * type, sim_imsi) equals the (m_id, msg_box, sim_imsi) of some secret_mode = 1 pdu row chosen
     * by mmsSelection. The CASE maps types 7 and 8 to 2, 6 to 4 and 9 to 5 and keeps any other
     * type. mmsSelection is embedded as text in parentheses, so its ? placeholders bind to the
     * args the caller passes with the result.
     */
    public static String getRcsSelectionFromMms(String mmsSelection) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("imdn_message_id").append(",");
        sb.append(" CASE ")
                .append("type")
                .append(" WHEN 7 THEN 2 WHEN 8 THEN 2 WHEN 6 THEN 4 WHEN 9 THEN 5 ELSE ")
                .append("type")
                .append(" END, ")
                .append("sim_imsi")
                .append(")");
        sb.append(
                " IN (SELECT m_id, msg_box, sim_imsi FROM ");
        sb.append("pdu");
        sb.append(TextUtils.isEmpty(mmsSelection) ? " WHERE secret_mode = 1"
                : (" WHERE (" + mmsSelection + ") AND secret_mode = 1"));
        sb.append(")");
        return sb.toString();
    }

    /**
     * The reverse of getRcsSelectionFromMms, built for the pdu table. It matches secret_mode = 1
     * pdu rows whose (m_id, msg_box, sim_imsi) equals the mapped tuple of some row in rcsTableName
     * that matches rcsSelection and has a non-null imdn_message_id. rcsTableName is inserted as a
     * raw table name.
     */
    public static String getMmsSelectionFromRcs(String rcsTableName, String rcsSelection) {
        StringBuilder sb = new StringBuilder();
        sb.append("secret_mode = 1 AND ");
        sb.append("(").append("m_id").append(",");
        sb.append("msg_box").append(",");
        sb.append("sim_imsi").append(")");
        sb.append(" IN (SELECT ");
        sb.append("imdn_message_id").append(",");
        sb.append(" CASE ")
                .append("type")
                .append(" WHEN 7 THEN 2 WHEN 8 THEN 2 WHEN 6 THEN 4 WHEN 9 THEN 5 ELSE ")
                .append("type")
                .append(" END, ")
                .append("sim_imsi");
        sb.append(" FROM ").append(rcsTableName);
        sb.append(TextUtils.isEmpty(rcsSelection) ? " WHERE imdn_message_id IS NOT NULL"
                : (" WHERE (" + rcsSelection + ") AND imdn_message_id IS NOT NULL"));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Thumbnail files of linked ft rows are deleted first, because their paths can only be read
     * while the ft rows exist; the im and ft rows are then deleted through the shared
     * id-collecting helper.
     */
    public static void deleteRcsWithMmsSelection(SQLiteDatabase db, String selection,
            String[] selectionArgs) {
        deleteRcsThumbnailWithMmsSelection(db, selection, selectionArgs);
        updateOrDeleteRcsWithMmsSelection(db, selection, selectionArgs,
                (rcsTable, rcsSelection) -> db.delete(rcsTable, rcsSelection, null));
    }

    /**
     * Deletes the file at each non-null thumbnail_path of linked ft rows and counts attempts, not
     * successful deletes. An error while iterating is logged and ends the loop.
     */
    private static void deleteRcsThumbnailWithMmsSelection(SQLiteDatabase db, String selection,
            String[] selectionArgs) {
        String rcsSelection = MmsProviderUtil.getRcsSelectionFromMms(selection);
        int count = 0;
        try (Cursor cr = db.query("ft", new String[] {"thumbnail_path"}, rcsSelection, selectionArgs,
                null, null, null)) {
            try {
                while (cr != null && cr.moveToNext()) {
                    String path = cr.getString(0);
                    if (path != null) {
                        File file = new File(path);
                        file.delete();
                        count++;
                    }
                }
            } catch (Exception e) {
                Log.e("TP/MmsProvider", "deleteRcsThumbnailWithMms : " + e.toString());
            }
        }
        Log.d("TP/MmsProvider", "deleteRcsThumbnailWithMmsSelection : " + count);
    }

    /**
     * Copies only read and seen onto the linked im and ft rows; other keys in values are ignored,
     * and nothing runs when neither key is present.
     */
    public static void updateRcsWithMmsSelection(SQLiteDatabase db, ContentValues values,
            String selection, String[] selectionArgs) {
        ContentValues rcsValues = new ContentValues();
        if (values.containsKey(Mms.READ)) {
            rcsValues.put("read", values.getAsInteger(Mms.READ));
        }
        if (values.containsKey(Mms.SEEN)) {
            rcsValues.put("seen", values.getAsInteger(Mms.SEEN));
        }
        if (rcsValues.size() == 0) {
            return;
        }
        updateOrDeleteRcsWithMmsSelection(db, selection, selectionArgs,
                (rcsTable, rcsSelection) -> db.update(rcsTable, rcsValues, rcsSelection, null));
    }

    /**
     * Collects ids and thread ids from both im and ft with the RCS selection. It then calls func
     * once for each table that had matches, passing the table name and an id-list selection, so
     * func needs no selection arguments. The thread id set only gates the log line; no thread is
     * recomputed here. Exceptions from the queries or from func reach the caller.
     */
    private static void updateOrDeleteRcsWithMmsSelection(SQLiteDatabase db, String selection,
            String[] selectionArgs, ToIntBiFunction<String, String> func) {
        String rcsSelection = MmsProviderUtil.getRcsSelectionFromMms(selection);
        int count = 0;
        Set<Long> threadIdSet = new HashSet<Long>();
        try (Cursor cursorIm = db.query("im",
                new String[] {"_id", "thread_id"},
                rcsSelection, selectionArgs, null, null, null);

                Cursor cursorFt = db.query("ft",
                        new String[] { "_id", "thread_id" },
                        rcsSelection, selectionArgs, null, null, null)) {
            List<Long> idsImList = new ArrayList<>();
            List<Long> idsFtList = new ArrayList<>();
            while (cursorIm != null && cursorIm.moveToNext()) {
                idsImList.add(cursorIm.getLong(0));
                threadIdSet.add(cursorIm.getLong(1));
            }
            while (cursorFt != null && cursorFt.moveToNext()) {
                idsFtList.add(cursorFt.getLong(0));
                threadIdSet.add(cursorFt.getLong(1));
            }

            if (!idsImList.isEmpty()) {
                count += func.applyAsInt("im", SecProviderUtil.getSelectionIdsIn("_id", idsImList));
            }
            if (!idsFtList.isEmpty()) {
                count += func.applyAsInt("ft", SecProviderUtil.getSelectionIdsIn("_id", idsFtList));
            }
        }

        if (count > 0 && threadIdSet.size() > 0) {
            Log.d("TP/MmsProvider", "updateOrDeleteRcsWithMmsSelection count : " + count);
        }
    }

    /**
     * Deletes the secret-mode pdu rows linked to the RCS rows that rcsSelection matches. It calls
     * deleteMultipleMessage with checkRcs false, so RCS rows are not deleted in turn, and with
     * null context and uri, so no broadcast is sent. rcsSelectionArgs bind to the placeholders of
     * rcsSelection inside the built subquery.
     */
    public static void deleteMmsWithRcsSelection(SQLiteDatabase db, String rcsTableName,
            String rcsSelection, String[] rcsSelectionArgs) {
        String mmsSelection = MmsProviderUtil.getMmsSelectionFromRcs(rcsTableName, rcsSelection);
        int count = deleteMultipleMessage(null, null, db, mmsSelection, rcsSelectionArgs, false);
        if (count > 0) {
            Log.d("TP/MmsProvider", "deleteMmsWithRcsSelection count : " + count);
        }
    }

    /**
     * Copies read and seen from RCS values onto the linked pdu rows, collecting their ids first
     * and then updating by id. The threads of those rows are recomputed only when doTotalUpdate is
     * set and at least one row changed.
     */
    public static void updateMmsWithRcsSelection(SQLiteDatabase db, String rcsTableName,
            ContentValues values, String selection, String[] selectionArgs, boolean doTotalUpdate) {
        ContentValues cv = new ContentValues();
        if (values.containsKey("read")) {
            cv.put(Mms.READ, values.getAsInteger("read"));
        }
        if (values.containsKey("seen")) {
            cv.put(Mms.SEEN, values.getAsInteger("seen"));
        }
        if (cv.size() == 0) {
            return;
        }

        String mmsSelection = getMmsSelectionFromRcs(rcsTableName, selection);
        int count = 0;
        Set<Long> threadIdSet = new HashSet<Long>();
        try (Cursor cr = db.query("pdu", new String[] {Mms._ID, Mms.THREAD_ID}, mmsSelection,
                selectionArgs, null, null, null)) {
            List<Long> ids = new ArrayList<>();
            while (cr != null && cr.moveToNext()) {
                ids.add(cr.getLong(0));
                threadIdSet.add(cr.getLong(1));
            }
            if (!ids.isEmpty()) {
                count = db.update("pdu", cv, SecProviderUtil.getSelectionIdsIn(Mms._ID, ids), null);
            }
        }

        if (count > 0 && threadIdSet.size() > 0) {
            if (doTotalUpdate) {
                for (Long thread_id : threadIdSet) {
                    MmsSmsDatabaseHelper.updateThread(db, thread_id);
                }
            }
            Log.d("TP/MmsProvider", "updateMmsWithRcsSelection count : " + count);
        }
    }

    /**
     * Decides whether the message's subscription belongs to userHandle. With no subscription id in
     * values, the default SMS subscription is used, and it is written back into values only when
     * it is a valid id. An invalid default is still checked, just not stored. On a failed check,
     * TelephonyUtils is asked to show the switch-to-managed-profile dialog where appropriate
     * before returning false.
     */
    public static boolean isSubIdAssociatedWithUser(Context context, ContentValues values,
            UserHandle userHandle, int callingPid, String callingPkg) {
        final int subId;
        if (values.containsKey(Telephony.Mms.SUBSCRIPTION_ID)) {
            subId = values.getAsInteger(Telephony.Mms.SUBSCRIPTION_ID);
        } else {
            // Use Default Subscription ID value if not set.
            subId = SmsManager.getDefaultSmsSubscriptionId();
            if (SubscriptionManager.isValidSubscriptionId(subId)) {
                values.put(Telephony.Mms.SUBSCRIPTION_ID, subId);
            }
        }
        if (!TelephonyPermissions.checkSubscriptionAssociatedWithUser(
                    context, subId, userHandle)) {
            TelephonyUtils.showSwitchToManagedProfileDialogIfAppropriate(
                    context,
                    subId,
                    callingPid,
                    callingPkg);
            return false;
        }
        return true;
    }
}
