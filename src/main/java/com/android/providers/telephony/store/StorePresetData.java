/*
 * Bulk-inserts generated SMS, MMS, chat and file-transfer rows into the messaging database and
 * reports progress and the first ids used back to the caller in Bundles. execute reads
 * TAG_STORE_TYPE and either formats a progress string or runs one of three stores. Each store runs
 * in a single write transaction, with the message-insert and bin-status triggers dropped while it
 * runs. The stores read counts and addresses from the extras and take starting ids from
 * getNewThreadId and getMaxId. They copy media files from the Downloads folder into the provider's
 * data directories and hand each row to StorePresetDataUtils. While rows go in, the stores write
 * static progress fields; the progress query reads them, and initProgressVariables clears them
 * when a store finishes.
 */
package com.android.providers.telephony.store;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.bin.BinCommonDbUtil;
import com.android.providers.telephony.secutil.FileUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class StorePresetData  {
    /**
     * Built once when the class loads: the public Downloads directory plus a trailing slash, so a
     * bare file name can be appended to it. Every media file copied into the provider's
     * directories is read from here. The copy for a section runs even when that section's count is
     * zero, so the files must be present whenever a media section is reached.
     */
    private static final String SDCARD_DIR = Environment.getExternalStorageDirectory()
        + "/"
        + Environment.DIRECTORY_DOWNLOADS
        + "/";
    /**
     * Attempt number of the running ATTEMPT_INFO pass, 1-based. Only
     * storePresetConversationsMessages sets it. While it is 0, case 0 of execute leaves the
     * attempt and conversation parts out of the progress text. These static fields are shared by
     * every caller of this class.
     */
    private static long sRemoteProgressMessageAttempt = 0;
    /**
     * Conversation kind being filled (ONE_TO_ONE, GROUP_MMS or GROUP_CHAT). storeThreadsByType
     * writes it before each thread is built.
     */
    private static String sRemoteProgressMessageConversationType = "";
    /**
     * 1-based index of the thread being built within the current conversation kind. For example,
     * it reads 3 while the third ONE_TO_ONE thread of a bundle is filled.
     */
    private static long sRemoteProgressMessageConversationCount = 0;
    /**
     * Name of the section or message type whose rows are being inserted. Each store loop or helper
     * sets it before its loop starts.
     */
    private static String sRemoteProgressMessageType = "";
    /**
     * Number of rows inserted so far in the current section, 1-based. It is set after each insert,
     * so it equals the section's count once the loop ends.
     */
    private static long sRemoteProgressMessageCount = 0;

    /**
     * Dispatches on TAG_STORE_TYPE. A missing key reads as -1 and, like any value other than 0 to
     * 3, reaches default and returns null. Cases 1 and 2 turn a failed store into an empty Bundle.
     * Case 3 lets the exception leave this method after its finally block has ended the
     * transaction without committing.
     */
    public static Bundle execute(SQLiteOpenHelper dbHelper, String callerPkg, Bundle extras) {
        int type = extras.getInt("TAG_STORE_TYPE", -1);
        switch (type) {
            case 0 :    // progress of remote task
                Bundle expectedResult = new Bundle();
                String progress = "";
                // Example with attempt 2, conversation type ONE_TO_ONE, conversation count 3,
                // message type SMS and message count 5: the text is "REMOTE (2) ONE_TO_ONE : 3,
                // SMS : 5". Only a running or failed case 3 store leaves the attempt above 0.
                if (sRemoteProgressMessageAttempt > 0) {
                    progress = "REMOTE" + " ("
                        + sRemoteProgressMessageAttempt + ") "
                        + sRemoteProgressMessageConversationType + " : "
                        + sRemoteProgressMessageConversationCount + ", "
                        + sRemoteProgressMessageType + " : " + sRemoteProgressMessageCount;
                } else {
                    // Used by cases 1 and 2, and after a reset. With the reset values this gives
                    // "REMOTE" followed by two spaces and ": 0", because the type is empty. During
                    // a case 1 SMS section with 4 rows done, it gives "REMOTE 1_TO_1_SMS : 4".
                    progress = "REMOTE" + " " + sRemoteProgressMessageType + " : " + sRemoteProgressMessageCount;
                }
                // Case 0 only reads the static fields. It never touches the database, so it can be
                // called while another call is storing.
                expectedResult.putString("TAG_REMOTE_PROGRESS", progress);
                return expectedResult;
            case 1 :    // Conversations
                // Each store case opens its own write transaction. Every row the store inserts,
                // plus the trigger drops and recreations around it, commits or rolls back as one
                // unit.
                SQLiteDatabase writableDb0 = dbHelper.getWritableDatabase();
                writableDb0.beginTransaction();
                // Dropping these triggers after beginTransaction means the bulk inserts below run
                // without them. The drop is part of the transaction, so a rollback restores the
                // triggers as they were.
                MmsSmsDatabaseHelper.dropTriggersInsertMessages(writableDb0);
                BinCommonDbUtil.dropBinStatusAllTrigger(writableDb0);
                try {
                    Bundle expected0 = storePresetConversations(writableDb0, callerPkg, extras);
                    // storePresetConversations rethrows any failure, so this line is then skipped,
                    // endTransaction rolls back every insert and the caller gets an empty Bundle.
                    writableDb0.setTransactionSuccessful();
                    return expected0;
                } catch (RuntimeException e) {
                    return new Bundle();
                } finally {
                    // The triggers are recreated before endTransaction so the recreation falls
                    // inside the same transaction. On commit they are in place again for later
                    // writes. On rollback, the drop and the recreation are both undone together
                    // with the inserted rows.
                    MmsSmsDatabaseHelper.createTriggersInsertMessages(writableDb0);
                    BinCommonDbUtil.createBinStatusAllTrigger(writableDb0);
                    writableDb0.endTransaction();
                }
            case 2 :    // Messages
                SQLiteDatabase writableDb1 = dbHelper.getWritableDatabase();
                writableDb1.beginTransaction();
                // Same trigger handling as case 1: dropped inside the transaction and recreated in
                // the finally block before endTransaction.
                MmsSmsDatabaseHelper.dropTriggersInsertMessages(writableDb1);
                BinCommonDbUtil.dropBinStatusAllTrigger(writableDb1);
                try {
                    Bundle expected1 = storePresetMessages(writableDb1, callerPkg, extras);
                    // As in case 1, storePresetMessages rethrows any failure, so rows inserted
                    // before it are rolled back and the caller gets an empty Bundle.
                    writableDb1.setTransactionSuccessful();
                    return expected1;
                } catch (RuntimeException e) {
                    return new Bundle();
                } finally {
                    MmsSmsDatabaseHelper.createTriggersInsertMessages(writableDb1);
                    BinCommonDbUtil.createBinStatusAllTrigger(writableDb1);
                    writableDb1.endTransaction();
                }
            case 3 :    // Conversations & Messages
                SQLiteDatabase writableDb2 = dbHelper.getWritableDatabase();
                writableDb2.beginTransaction();
                MmsSmsDatabaseHelper.dropTriggersInsertMessages(writableDb2);
                BinCommonDbUtil.dropBinStatusAllTrigger(writableDb2);
                try {
                    // There is no catch in this case. An exception from the nested helpers, such
                    // as an IndexOutOfBoundsException from a MESSAGE_COUNT_LIST that is too short,
                    // rolls back in the finally block and then reaches the caller of execute.
                    Bundle expected2 = storePresetConversationsMessages(writableDb2, callerPkg, extras);
                    writableDb2.setTransactionSuccessful();
                    return expected2;
                } finally {
                    MmsSmsDatabaseHelper.createTriggersInsertMessages(writableDb2);
                    BinCommonDbUtil.createBinStatusAllTrigger(writableDb2);
                    writableDb2.endTransaction();
                }
            default :
        }

        // Reached only from default, so null means the store type was not recognised. An empty
        // Bundle from cases 1 and 2 means the store failed instead.
        return null;
    }

    /**
     * Returns every progress field to its starting value, so the next progress query shows the
     * bare REMOTE form with count 0. The stores call it only after their last insert. When a store
     * throws, the call is skipped and the fields keep the values they had when the failure
     * happened, until a later store completes.
     */
    private static void initProgressVariables() {
        sRemoteProgressMessageAttempt = 0;
        sRemoteProgressMessageConversationType = "";
        sRemoteProgressMessageConversationCount = 0;
        sRemoteProgressMessageType = "";
        sRemoteProgressMessageCount = 0;
    }

    /**
     * Gives every generated message a thread of its own. There are thirteen sections: seven
     * one-to-one, three group MMS and three group chat. Each inserts its count of rows and, for
     * every row, a canonical address row, a thread row and, for MMS, address rows. Thread ids and
     * timestamps carry on from one section into the next. The result maps each section's name to
     * the first id it used, and FIRST_THREAD_ID to the first thread.
     */
    private static Bundle storePresetConversations(SQLiteDatabase db, String callerPkg, Bundle extras) {
        Bundle expectedResult = new Bundle();

        try {
            // getLong returns 0 for a missing key. So a missing timestamp starts every row at 0,
            // and a missing count below makes its section insert nothing, although its starting id
            // is still put in the result.
            long timestamp = extras.getLong("TAG_TIMESTAMP");
            String address = extras.getString("TAG_ADDRESS");
            String addressGroupMms = extras.getString("TAG_ADDRESS_GROUP_MMS");
            String addressGroupChat = extras.getString("TAG_ADDRESS_GROUP_CHAT");
            String simImsi = extras.getString("TAG_SIM_IMSI");
            // The subject is passed only to the MMS text inserts. The image and video MMS inserts
            // do not take it.
            String subject = extras.getString("TAG_SUBJECT");

            // Long.parseLong throws NumberFormatException for a null or non-numeric value. The
            // caller then gets an empty Bundle with no rows written, so all three
            // addresses must be decimal numbers.
            long addr = Long.parseLong(address);
            long addr_group_mms = Long.parseLong(addressGroupMms);
            long addr_group_chat = Long.parseLong(addressGroupChat);

            // A zero or negative count leaves start equal to or above the end bound, so that
            // section's loop does not run.
            long one_to_one_sms_count = extras.getLong("TAG_PRESET_CONVERSATIONS_1_TO_1_SMS_COUNT");
            long one_to_one_mms_text_count = extras.getLong("TAG_PRESET_CONVERSATIONS_1_TO_1_MMS_TEXT_COUNT");
            long one_to_one_mms_images_count = extras.getLong("TAG_PRESET_CONVERSATIONS_1_TO_1_MMS_IMAGE_COUNT");
            long one_to_one_mms_videos_count = extras.getLong("TAG_PRESET_CONVERSATIONS_1_TO_1_MMS_VIDEO_COUNT");
            long one_to_one_chat_count = extras.getLong("TAG_PRESET_CONVERSATIONS_1_TO_1_CHAT_COUNT");
            long one_to_one_ft_images_count = extras.getLong("TAG_PRESET_CONVERSATIONS_1_TO_1_FT_IMAGE_COUNT");
            long one_to_one_ft_videos_count = extras.getLong("TAG_PRESET_CONVERSATIONS_1_TO_1_FT_VIDEO_COUNT");

            long group_mms_mms_text_count = extras.getLong("TAG_PRESET_CONVERSATIONS_GROUP_MMS_MMS_TEXT_COUNT");
            long group_mms_mms_image_count = extras.getLong("TAG_PRESET_CONVERSATIONS_GROUP_MMS_MMS_IMAGE_COUNT");
            long group_mms_mms_video_count = extras.getLong("TAG_PRESET_CONVERSATIONS_GROUP_MMS_MMS_VIDEO_COUNT");

            long group_chat_chat_count = extras.getLong("TAG_PRESET_CONVERSATIONS_GROUP_CHAT_CHAT_COUNT");
            long group_chat_ft_images_count = extras.getLong("TAG_PRESET_CONVERSATIONS_GROUP_CHAT_FT_IMAGE_COUNT");
            long group_chat_ft_videos_count = extras.getLong("TAG_PRESET_CONVERSATIONS_GROUP_CHAT_FT_VIDEO_COUNT");

            // The first thread id used. It is then raised by one per inserted message in every
            // section. Example: 10 here, 2 SMS and 3 MMS texts put the SMS on threads 10 and 11
            // and the MMS texts on 12, 13 and 14.
            long tempThreadId = StorePresetDataUtils.getNewThreadId(db);
            expectedResult.putLong("FIRST_THREAD_ID", tempThreadId);

            // 1 to 1 SMS
            int i = 1;
            // One is added to the getMaxId result so the section starts above what the table
            // already holds. Example: getMaxId returning 40 for sms with a count of 3 gives ids
            // 41, 42 and 43 and an end bound of 44.
            long tempSmsId = StorePresetDataUtils.getMaxId(db, "sms") + i;
            long tempSmsIdEnd = tempSmsId + one_to_one_sms_count;
            expectedResult.putLong("1_TO_1_SMS", tempSmsId);
            sRemoteProgressMessageType = "1_TO_1_SMS";
            // Each pass inserts one SMS, one canonical address and one thread, then moves to the
            // next thread. A section of N messages therefore makes N one-message conversations.
            for (long id = tempSmsId; id < tempSmsIdEnd; id++) {
                // The recipient is the parsed address plus the current thread id, so each thread
                // gets a different one. Example: address 1000 with threads 10 and 11 gives "1000"
                // + 10 = "1010" and then "1011".
                String recipients = String.valueOf(addr + tempThreadId);
                // The message row gets the raw TAG_ADDRESS string. The derived recipient goes only
                // into the canonical address and thread rows.
                StorePresetDataUtils.insertSms(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, "CONVERSATION_1_TO_1_SMS_" + id);

                // insert the unique thread table entity
                long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, recipients);
                // The thread row takes the new canonical id, as a decimal string, as its recipient
                // list, and the same timestamp as the message just inserted.
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

                // The increase happens after both the message and its thread have used the
                // timestamp. Each conversation is therefore one hour later than the one before,
                // across all sections.
                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                // Counts rows done in this section, not ids. For ids 41 to 43 the progress count
                // goes 1, 2, 3.
                sRemoteProgressMessageCount = id - tempSmsId + 1;
            }

            // 1 to 1 MMS Text
            long tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            // The starting part id is only put in the result. None of the insert calls in this
            // section is given it.
            long tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            long tempPduIdTextEnd = tempPduIdText + one_to_one_mms_text_count;
            expectedResult.putLong("1_TO_1_PDU_TEXT", tempPduIdText);
            expectedResult.putLong("1_TO_1_PART_TEXT", tempPartIdText);
            sRemoteProgressMessageType = "1_TO_1_PDU_TEXT";
            // MMS text rows also get an address row keyed by the pdu id, which links the message
            // to the derived recipient. The SMS, chat and FT sections never call insertAddress.
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                String recipients = String.valueOf(addr + tempThreadId);
                StorePresetDataUtils.insertMmsText(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, subject, "CONVERSATION_1_TO_1_PDU_TEXT_" + id);

                // insert the unique thread table entity
                long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, recipients);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

                // The address row uses the loop's pdu id, the same id just given to insertMmsText,
                // so the two rows match.
                StorePresetDataUtils.insertAddress(db, id, recipients);

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // 1 to 1 MMS Image
            tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            tempPduIdTextEnd = tempPduIdText + one_to_one_mms_images_count;
            expectedResult.putLong("1_TO_1_PDU_IMAGE", tempPduIdText);
            expectedResult.putLong("1_TO_1_PART_IMAGE", tempPartIdText);

            final String fileNameMmsImage = "mms_image.jpeg";
            final String fileRootMmsImage = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathMmsImage = fileRootMmsImage + fileNameMmsImage;
            // The directory is created before the copy so the destination exists. The file is
            // copied once here and then referenced by every image row in the section.
            FileUtil.checkOrCreateDirectory(fileRootMmsImage, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameMmsImage, filePathMmsImage);

            sRemoteProgressMessageType = "1_TO_1_PDU_IMAGE";
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                String recipients = String.valueOf(addr + tempThreadId);
                // Every image MMS in this section points at the same copied file, by name and full
                // path. The copy above must therefore finish before the first insert.
                StorePresetDataUtils.insertMmsImage(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileNameMmsImage, filePathMmsImage);

                // insert the unique thread table entity
                long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, recipients);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

                // Address row for the image MMS, keyed by the pdu id just inserted, with the
                // single derived recipient.
                StorePresetDataUtils.insertAddress(db, id, recipients);

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // 1 to 1 MMS Video
            tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            tempPduIdTextEnd = tempPduIdText + one_to_one_mms_videos_count;
            expectedResult.putLong("1_TO_1_PDU_VIDEO", tempPduIdText);
            expectedResult.putLong("1_TO_1_PART_VIDEO", tempPartIdText);

            final String fileNameMmsVideo = "mms_video.mp4";
            final String fileRootMmsVideo = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathMmsVideo = fileRootMmsVideo + fileNameMmsVideo;
            FileUtil.checkOrCreateDirectory(fileRootMmsVideo, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameMmsVideo, filePathMmsVideo);

            sRemoteProgressMessageType = "1_TO_1_PDU_VIDEO";
            // Same pattern as the image section: one shared copied video file, and one thread,
            // canonical address and address row per pdu.
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                String recipients = String.valueOf(addr + tempThreadId);
                StorePresetDataUtils.insertMmsVideo(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileNameMmsVideo, filePathMmsVideo);
                // insert the unique thread table entity
                long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, recipients);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

                StorePresetDataUtils.insertAddress(db, id, recipients);

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // 1 to 1 IM
            long tempImId = StorePresetDataUtils.getMaxId(db, "im") + i;
            // Chat ids start above the current im table maximum. Chat rows get a thread and
            // canonical address like SMS, but no address row.
            long tempImIdEnd = tempImId + one_to_one_chat_count;
            expectedResult.putLong("1_TO_1_IM", tempImId);
            sRemoteProgressMessageType = "1_TO_1_IM";
            for (long id = tempImId; id < tempImIdEnd; id++) {
                String recipients = String.valueOf(addr + tempThreadId);
                StorePresetDataUtils.insertIm(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, "CONVERSATION_1_TO_1_IM_" + id);

                // insert the unique thread table entity
                long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, recipients);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempImId + 1;
            }

            // 1 to 1 ft image
            long tempFtId = StorePresetDataUtils.getMaxId(db, "ft") + i;
            long tempFtIdEnd = tempFtId + one_to_one_ft_images_count;
            // The starting FT id is put in the result before the media files are copied, so it is
            // set even if a copy throws. In that case the whole Bundle is then discarded by
            // execute.
            expectedResult.putLong("1_TO_1_FT_IMAGE", tempFtId);

            final String fileNameFtImage = "ft_image.jpeg";
            final String fileRootFtImage = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathFtImage = fileRootFtImage + fileNameFtImage;
            final String fileNameFtThumbImage = "thmb_ft_image.jpeg";
            final String fileRootFtThumbImage = "/data/user_de/0/com.android.providers.telephony/app_ft_files/";
            final String filePathFtThumbImage = fileRootFtThumbImage + fileNameFtThumbImage;
            // A fixed value passed as the file size of every FT image row. It is not measured from
            // the copied file here.
            final long fileSizeFtImage = 2595775L;
            final String contentTypeImage = "image/jpeg";
            FileUtil.checkOrCreateDirectory(fileRootFtImage, true);
            // Thumbnails go to a second directory, so both directories are created before the two
            // copies that follow.
            FileUtil.checkOrCreateDirectory(fileRootFtThumbImage, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtImage, filePathFtImage);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtThumbImage, filePathFtThumbImage);

            sRemoteProgressMessageType = "1_TO_1_FT_IMAGE";
            for (long id = tempFtId; id < tempFtIdEnd; id++) {
                String recipients = String.valueOf(addr + tempThreadId);
                // Each FT image row is given the shared file name, the main file path and the
                // thumbnail path.
                StorePresetDataUtils.insertFtImage(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileSizeFtImage, contentTypeImage, fileNameFtImage, filePathFtImage, filePathFtThumbImage);

                // insert the unique thread table entity
                long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, recipients);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempFtId + 1;
            }

            // 1 to 1 ft video
            tempFtId = StorePresetDataUtils.getMaxId(db, "ft") + i;
            // FT video ids are read again from the ft table after the FT image rows are in, so the
            // two FT sections do not reuse ids.
            tempFtIdEnd = tempFtId + one_to_one_ft_videos_count;
            expectedResult.putLong("1_TO_1_FT_VIDEO", tempFtId);

            final String fileNameFtVideo = "ft_video.mp4";
            final String fileRootFtVideo = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathFtVideo = fileRootFtVideo + fileNameFtVideo;
            final String fileNameFtThumbVideo = "thmb_ft_video.jpeg";
            final String fileRootFtThumbVideo = "/data/user_de/0/com.android.providers.telephony/app_ft_files/";
            final String filePathFtThumbVideo = fileRootFtThumbVideo + fileNameFtThumbVideo;
            // Fixed size recorded on every FT video row, used as-is like the image size above.
            final long fileSizeFtVideo = 1309558L;
            final String contentTypeVideo = "video/mp4";
            FileUtil.checkOrCreateDirectory(fileRootFtVideo, true);
            FileUtil.checkOrCreateDirectory(fileRootFtThumbVideo, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtVideo, filePathFtVideo);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtThumbVideo, filePathFtThumbVideo);

            sRemoteProgressMessageType = "1_TO_1_FT_VIDEO";
            for (long id = tempFtId; id < tempFtIdEnd; id++) {
                String recipients = String.valueOf(addr + tempThreadId);
                StorePresetDataUtils.insertFtVideo(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileSizeFtVideo, contentTypeVideo, fileNameFtVideo, filePathFtVideo, filePathFtThumbVideo);

                // insert the unique thread table entity
                long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, recipients);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempFtId + 1;
            }

            // Group MMS Text
            tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            // From here on each thread has two recipients. The group MMS sections pair the parsed
            // address with the group MMS address.
            tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            tempPduIdTextEnd = tempPduIdText + group_mms_mms_text_count;
            expectedResult.putLong("GROUP_MMS_PDU_TEXT", tempPduIdText);
            expectedResult.putLong("GROUP_MMS_PART_TEXT", tempPartIdText);
            sRemoteProgressMessageType = "GROUP_MMS_PDU_TEXT";
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                // Example: address 1000 and group MMS address 2000 on thread 15 give the
                // recipients "1015" and "2015".
                String recipient1 = String.valueOf(addr + tempThreadId);
                String recipient2 = String.valueOf(addr_group_mms + tempThreadId);
                StorePresetDataUtils.insertMmsText(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, subject, "CONVERSATION_GROUP_MMS_PDU_TEXT_" + id);

                // insert the unique thread table entity
                long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient1);
                long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient2);
                // The thread's recipient list is the two canonical ids joined by one space, for
                // example "31 32".
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

                // A set is used for the address rows. If both group addresses produce the same
                // string, only one address row is written for that pdu.
                HashSet<String> address_set = new HashSet<String>();
                address_set.add(recipient1);
                address_set.add(recipient2);
                StorePresetDataUtils.insertAddress(db, id, address_set);

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // Group MMS Image
            tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            tempPduIdTextEnd = tempPduIdText + group_mms_mms_image_count;
            expectedResult.putLong("GROUP_MMS_PDU_IMAGE", tempPduIdText);
            expectedResult.putLong("GROUP_MMS_PART_IMAGE", tempPartIdText);

            // This section uses the same file name and destination as the one-to-one image
            // section, so this copy writes to the file that section already copied.
            final String fileNameGroupMmsImage = "mms_image.jpeg";
            final String fileRootGroupMmsImage = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathGroupMmsImage = fileRootGroupMmsImage + fileNameGroupMmsImage;
            FileUtil.checkOrCreateDirectory(fileRootGroupMmsImage, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameGroupMmsImage, filePathGroupMmsImage);

            sRemoteProgressMessageType = "GROUP_MMS_PDU_IMAGE";
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                String recipient1 = String.valueOf(addr + tempThreadId);
                String recipient2 = String.valueOf(addr_group_mms + tempThreadId);
                StorePresetDataUtils.insertMmsImage(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileNameGroupMmsImage, filePathGroupMmsImage);

                // insert the unique thread table entity
                long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient1);
                long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient2);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

                HashSet<String> address_set = new HashSet<String>();
                address_set.add(recipient1);
                address_set.add(recipient2);
                StorePresetDataUtils.insertAddress(db, id, address_set);

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // Group MMS Video
            tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            tempPduIdTextEnd = tempPduIdText + group_mms_mms_video_count;
            expectedResult.putLong("GROUP_MMS_PDU_VIDEO", tempPduIdText);
            expectedResult.putLong("GROUP_MMS_PART_VIDEO", tempPartIdText);

            final String fileNameGroupMmsVideo = "mms_video.mp4";
            final String fileRootGroupMmsVideo = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathGroupMmsVideo = fileRootGroupMmsVideo + fileNameGroupMmsVideo;
            FileUtil.checkOrCreateDirectory(fileRootGroupMmsVideo, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameGroupMmsVideo, filePathGroupMmsVideo);

            sRemoteProgressMessageType = "GROUP_MMS_PDU_VIDEO";
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                String recipient1 = String.valueOf(addr + tempThreadId);
                String recipient2 = String.valueOf(addr_group_mms + tempThreadId);
                // Like the other group MMS sections, the message row carries the raw address,
                // while the thread and address rows carry both derived recipients.
                StorePresetDataUtils.insertMmsVideo(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileNameGroupMmsVideo, filePathGroupMmsVideo);

                // insert the unique thread table entity
                long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient1);
                long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient2);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

                HashSet<String> address_set = new HashSet<String>();
                address_set.add(recipient1);
                address_set.add(recipient2);
                StorePresetDataUtils.insertAddress(db, id, address_set);

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // Group IM
            tempImId = StorePresetDataUtils.getMaxId(db, "im") + i;
            // Group chat sections pair the parsed address with the group chat address. They insert
            // no address rows.
            tempImIdEnd = tempImId + group_chat_chat_count;
            expectedResult.putLong("GROUP_CHAT_IM", tempImId);
            sRemoteProgressMessageType = "GROUP_CHAT_IM";
            for (long id = tempImId; id < tempImIdEnd; id++) {
                // The message is inserted with the current thread id before the recipients are
                // built. Both use the same tempThreadId, because it only changes at the end of the
                // pass.
                StorePresetDataUtils.insertIm(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, "CONVERSATION_GROUP_CHAT_IM_" + id);

                // insert the unique thread table entity
                String recipient1 = String.valueOf(addr + tempThreadId);
                // Example: group chat address 3000 on thread 20 gives "3020", paired with the
                // one-to-one style recipient from the parsed address.
                String recipient2 = String.valueOf(addr_group_chat + tempThreadId);
                long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient1);
                long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient2);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempImId + 1;
            }

            // Group FT Image
            tempFtId = StorePresetDataUtils.getMaxId(db, "ft") + i;
            tempFtIdEnd = tempFtId + group_chat_ft_images_count;
            // The group FT image section reuses the same file names and destinations as the
            // one-to-one FT image section, and the same fixed size and content type.
            expectedResult.putLong("GROUP_CHAT_FT_IMAGE", tempFtId);

            final String fileNameGroupFtImage = "ft_image.jpeg";
            final String fileRootGroupFtImage = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathGroupFtImage = fileRootGroupFtImage + fileNameGroupFtImage;
            final String fileNameGroupFtThumbImage = "thmb_ft_image.jpeg";
            final String fileRootGroupFtThumbImage = "/data/user_de/0/com.android.providers.telephony/app_ft_files/";
            final String filePathGroupFtThumbImage = fileRootGroupFtThumbImage + fileNameGroupFtThumbImage;
            final long fileSizeGroupFtImage = 2595775L;
            final String contentTypeGroupImage = "image/jpeg";
            FileUtil.checkOrCreateDirectory(fileRootGroupFtImage, true);
            FileUtil.checkOrCreateDirectory(fileRootGroupFtThumbImage, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameGroupFtImage, filePathGroupFtImage);
            FileUtil.fileCopy(SDCARD_DIR + fileNameGroupFtThumbImage, filePathGroupFtThumbImage);

            sRemoteProgressMessageType = "GROUP_CHAT_FT_IMAGE";
            for (long id = tempFtId; id < tempFtIdEnd; id++) {
                StorePresetDataUtils.insertFtImage(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileSizeGroupFtImage, contentTypeGroupImage, fileNameGroupFtImage, filePathGroupFtImage, filePathGroupFtThumbImage);

                // insert the unique thread table entity
                String recipient1 = String.valueOf(addr + tempThreadId);
                String recipient2 = String.valueOf(addr_group_chat + tempThreadId);
                long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient1);
                long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient2);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempFtId + 1;
            }

            // Group FT Video
            tempFtId = StorePresetDataUtils.getMaxId(db, "ft") + i;
            tempFtIdEnd = tempFtId + group_chat_ft_videos_count;
            // Last starting id put in the result. Once this loop ends, the result Bundle holds a
            // starting id for every section, whether its count was zero or not.
            expectedResult.putLong("GROUP_CHAT_FT_VIDEO", tempFtId);

            final String fileNameGroupFtVideo = "ft_video.mp4";
            final String fileRootGroupFtVideo = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathGroupFtVideo = fileRootGroupFtVideo + fileNameGroupFtVideo;
            final String fileNameGroupFtThumbVideo = "thmb_ft_video.jpeg";
            final String fileRootGroupFtThumbVideo = "/data/user_de/0/com.android.providers.telephony/app_ft_files/";
            final String filePathGroupFtThumbVideo = fileRootGroupFtThumbVideo + fileNameGroupFtThumbVideo;
            final long fileSizeGroupFtVideo = 1309558L;
            final String contentTypeGroupVideo = "video/mp4";
            FileUtil.checkOrCreateDirectory(fileRootGroupFtVideo, true);
            FileUtil.checkOrCreateDirectory(fileRootGroupFtThumbVideo, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameGroupFtVideo, filePathGroupFtVideo);
            FileUtil.fileCopy(SDCARD_DIR + fileNameGroupFtThumbVideo, filePathGroupFtThumbVideo);

            sRemoteProgressMessageType = "GROUP_CHAT_FT_VIDEO";
            for (long id = tempFtId; id < tempFtIdEnd; id++) {
                StorePresetDataUtils.insertFtVideo(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileSizeGroupFtVideo, contentTypeGroupVideo, fileNameGroupFtVideo, filePathGroupFtVideo, filePathGroupFtThumbVideo);

                // insert the unique thread table entity
                String recipient1 = String.valueOf(addr + tempThreadId);
                String recipient2 = String.valueOf(addr_group_chat + tempThreadId);
                long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient1);
                long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipient2);
                StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

                timestamp += 3600000L; // increase 1hr
                tempThreadId++;
                sRemoteProgressMessageCount = id - tempFtId + 1;
            }

            // Reached only when every section finished. A failure anywhere jumps to the catch and
            // leaves the progress fields as they were.
            initProgressVariables();

        } catch (Exception e) {
            // The exception is rethrown, so execute skips setTransactionSuccessful, rolls back
            // the rows inserted before the failure and returns an empty Bundle.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The caller gets the starting ids only. The number inserted per section is whatever the
        // caller's own counts were, because no loop can stop early without throwing.
        return expectedResult;
    }

    /**
     * Puts every generated message into one new thread. One canonical address and one thread row
     * are made from TAG_ADDRESS as given. Then seven sections insert SMS, MMS text, image, video,
     * chat, FT image and FT video rows into that thread, one minute apart. The address is never
     * parsed here, so any string, or null, is passed on unchanged.
     */
    private static Bundle storePresetMessages(SQLiteDatabase db, String callerPkg, Bundle extras) {
        Bundle expectedResult = new Bundle();

        try {
            long timestamp = extras.getLong("TAG_TIMESTAMP");
            String address = extras.getString("TAG_ADDRESS");
            String simImsi = extras.getString("TAG_SIM_IMSI");
            String subject = extras.getString("TAG_SUBJECT");

            long sms_count = extras.getLong("TAG_PRESET_MESSAGES_SMS_COUNT");
            long mms_text_count = extras.getLong("TAG_PRESET_MESSAGES_MMS_TEXT_COUNT");
            long mms_images_count = extras.getLong("TAG_PRESET_MESSAGES_MMS_IMAGE_COUNT");
            long mms_videos_count = extras.getLong("TAG_PRESET_MESSAGES_MMS_VIDEO_COUNT");
            long chat_count = extras.getLong("TAG_PRESET_MESSAGES_CHAT_COUNT");
            long ft_images_count = extras.getLong("TAG_PRESET_MESSAGES_FT_IMAGE_COUNT");
            long ft_videos_count = extras.getLong("TAG_PRESET_MESSAGES_FT_VIDEO_COUNT");

            // Only this one thread id is used. Every message below is inserted with it.
            long tempThreadId = StorePresetDataUtils.getNewThreadId(db);

            // make a unique thread row
            long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db, address);
            // The thread row gets the starting timestamp, which is also the timestamp of the first
            // message. For example, with timestamp T the thread and the first SMS get T, and the
            // second SMS gets T plus 60000.
            StorePresetDataUtils.insertThread(db, tempThreadId, timestamp, String.valueOf(newCanonicalId));

            // SMS
            int i = 1;
            // Example: getMaxId returning 5 for sms with TAG_PRESET_MESSAGES_SMS_COUNT 2 gives ids
            // 6 and 7, reported under SMS as 6.
            long tempSmsId = StorePresetDataUtils.getMaxId(db, "sms") + i;
            long tempSmsIdEnd = tempSmsId + sms_count;
            expectedResult.putLong("SMS", tempSmsId);
            sRemoteProgressMessageType = "SMS";
            for (long id = tempSmsId; id < tempSmsIdEnd; id++) {
                StorePresetDataUtils.insertSms(db, callerPkg, simImsi, timestamp, id, address, tempThreadId,
                    "MESSAGE_SMS_" + id);
                // Timestamps carry on across all seven sections, so the last FT video is (total
                // messages minus one) minutes after the first SMS.
                timestamp += 60000L; // increase 1min
                sRemoteProgressMessageCount = id - tempSmsId + 1;
            }

            // MMS Text
            long tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            // The part start is read from the table and put in the result as PART_TEXT. It is not
            // passed to any insert.
            long tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            long tempPduIdTextEnd = tempPduIdText + mms_text_count;
            expectedResult.putLong("MMS_TEXT", tempPduIdText);
            expectedResult.putLong("PART_TEXT", tempPartIdText);
            sRemoteProgressMessageType = "MMS_TEXT";
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                StorePresetDataUtils.insertMmsText(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, subject, "MESSAGE_MMS_TEXT_" + id);
                // Each MMS gets an address row with the raw address, keyed by its pdu id. SMS,
                // chat and FT rows get none.
                StorePresetDataUtils.insertAddress(db, id, address);
                timestamp += 60000L; // increase 1min
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // MMS Image
            tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            // The pdu and part starts are read again after the MMS text rows, so the image ids
            // begin above them.
            tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            tempPduIdTextEnd = tempPduIdText + mms_images_count;
            expectedResult.putLong("MMS_IMAGE", tempPduIdText);
            expectedResult.putLong("PART_IMAGE", tempPartIdText);

            final String fileNameMmsImage = "mms_image.jpeg";
            final String fileRootMmsImage = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathMmsImage = fileRootMmsImage + fileNameMmsImage;
            FileUtil.checkOrCreateDirectory(fileRootMmsImage, true);
            // Same source file and destination as in storePresetConversations. The copy runs even
            // when mms_images_count is zero.
            FileUtil.fileCopy(SDCARD_DIR + fileNameMmsImage, filePathMmsImage);

            sRemoteProgressMessageType = "MMS_IMAGE";
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                StorePresetDataUtils.insertMmsImage(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileNameMmsImage, filePathMmsImage);
                StorePresetDataUtils.insertAddress(db, id, address);
                timestamp += 60000L; // increase 1min
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // MMS Video
            tempPduIdText = StorePresetDataUtils.getMaxId(db, "pdu") + i;
            tempPartIdText = StorePresetDataUtils.getMaxId(db, "part") + i;
            tempPduIdTextEnd = tempPduIdText + mms_videos_count;
            expectedResult.putLong("MMS_VIDEO", tempPduIdText);
            expectedResult.putLong("PART_VIDEO", tempPartIdText);

            final String fileNameMmsVideo = "mms_video.mp4";
            final String fileRootMmsVideo = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathMmsVideo = fileRootMmsVideo + fileNameMmsVideo;
            FileUtil.checkOrCreateDirectory(fileRootMmsVideo, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameMmsVideo, filePathMmsVideo);

            sRemoteProgressMessageType = "MMS_VIDEO";
            for (long id = tempPduIdText; id < tempPduIdTextEnd; id++) {
                StorePresetDataUtils.insertMmsVideo(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileNameMmsVideo, filePathMmsVideo);
                StorePresetDataUtils.insertAddress(db, id, address);
                timestamp += 60000L; // increase 1min
                sRemoteProgressMessageCount = id - tempPduIdText + 1;
            }

            // IM
            long tempImId = StorePresetDataUtils.getMaxId(db, "im") + i;
            // Chat rows go into the same single thread, with no address row.
            long tempImIdEnd = tempImId + chat_count;
            expectedResult.putLong("CHAT", tempImId);
            sRemoteProgressMessageType = "CHAT";
            for (long id = tempImId; id < tempImIdEnd; id++) {
                StorePresetDataUtils.insertIm(db, callerPkg, simImsi, timestamp, id, address, tempThreadId,
                    "MESSAGE_CHAT_" + id);
                timestamp += 60000L; // increase 1min
                sRemoteProgressMessageCount = id - tempImId + 1;
            }

            // FT Image
            long tempFtId = StorePresetDataUtils.getMaxId(db, "ft") + i;
            long tempFtIdEnd = tempFtId + ft_images_count;
            expectedResult.putLong("FT_IMAGE", tempFtId);

            final String fileNameFtImage = "ft_image.jpeg";
            final String fileRootFtImage = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathFtImage = fileRootFtImage + fileNameFtImage;
            final String fileNameFtThumbImage = "thmb_ft_image.jpeg";
            final String fileRootFtThumbImage = "/data/user_de/0/com.android.providers.telephony/app_ft_files/";
            final String filePathFtThumbImage = fileRootFtThumbImage + fileNameFtThumbImage;
            // Fixed FT image size, the same value used by storePresetConversations, passed to
            // every FT image row.
            final long fileSizeFtImage = 2595775L;
            final String contentTypeImage = "image/jpeg";
            FileUtil.checkOrCreateDirectory(fileRootFtImage, true);
            FileUtil.checkOrCreateDirectory(fileRootFtThumbImage, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtImage, filePathFtImage);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtThumbImage, filePathFtThumbImage);

            sRemoteProgressMessageType = "FT_IMAGE";
            for (long id = tempFtId; id < tempFtIdEnd; id++) {
                StorePresetDataUtils.insertFtImage(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileSizeFtImage, contentTypeImage, fileNameFtImage, filePathFtImage, filePathFtThumbImage);
                timestamp += 60000L; // increase 1min
                sRemoteProgressMessageCount = id - tempFtId + 1;
            }

            // FT Video
            tempFtId = StorePresetDataUtils.getMaxId(db, "ft") + i;
            // The FT video start is read again after the FT image rows, so the two FT sections get
            // separate id ranges.
            tempFtIdEnd = tempFtId + ft_videos_count;
            expectedResult.putLong("FT_VIDEO", tempFtId);

            final String fileNameFtVideo = "ft_video.mp4";
            final String fileRootFtVideo = "/data/user_de/0/com.android.providers.telephony/app_parts/";
            final String filePathFtVideo = fileRootFtVideo + fileNameFtVideo;
            final String fileNameFtThumbVideo = "thmb_ft_video.jpeg";
            final String fileRootFtThumbVideo = "/data/user_de/0/com.android.providers.telephony/app_ft_files/";
            final String filePathFtThumbVideo = fileRootFtThumbVideo + fileNameFtThumbVideo;
            final long fileSizeFtVideo = 1309558L;
            final String contentTypeVideo = "video/mp4";
            FileUtil.checkOrCreateDirectory(fileRootFtVideo, true);
            FileUtil.checkOrCreateDirectory(fileRootFtThumbVideo, true);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtVideo, filePathFtVideo);
            FileUtil.fileCopy(SDCARD_DIR + fileNameFtThumbVideo, filePathFtThumbVideo);

            sRemoteProgressMessageType = "FT_VIDEO";
            for (long id = tempFtId; id < tempFtIdEnd; id++) {
                StorePresetDataUtils.insertFtVideo(db, callerPkg, simImsi, timestamp, id, address,
                        tempThreadId, fileSizeFtVideo, contentTypeVideo, fileNameFtVideo, filePathFtVideo, filePathFtThumbVideo);
                timestamp += 60000L; // increase 1min
                sRemoteProgressMessageCount = id - tempFtId + 1;
            }

            initProgressVariables();
            // Called once with the single thread id after its last message is inserted. Because it
            // sits inside the try, an exception from it also reaches the catch and rolls back the
            // whole store.
            MmsSmsDatabaseHelper.updateThread(db, tempThreadId);

        } catch (Exception e) {
            e.printStackTrace();
            // Like storePresetConversations, this rethrows, so execute's case 2 returns an empty
            // Bundle and nothing from this call is committed.
            throw new RuntimeException(e);
        }

        return expectedResult;
    }

    /**
     * Builds threads from a nested description. COMMON_INFO feeds a StoreInfoManager that holds
     * the running thread, SMS, pdu, IM and FT ids. ATTEMPT_INFO is a list of attempts, each a list
     * of conversation Bundles. The attempts are handled in order, and ids carry on from one to the
     * next. Only the starting ids are returned.
     */
    private static Bundle storePresetConversationsMessages(SQLiteDatabase db, String callerPkg, Bundle extras) {
        Bundle expectedResult = new Bundle();

        Bundle commonInfo = extras.getParcelable("COMMON_INFO");

        // Without COMMON_INFO nothing is queried, copied or inserted. The empty Bundle still goes
        // back through case 3, which commits the empty transaction.
        if (commonInfo == null) {
            return expectedResult;
        }

        // All starting values are read before any insert. Afterwards only infoManager advances
        // them, so ids within one call never repeat, whatever order the helpers run in.
        long threadId = StorePresetDataUtils.getNewThreadId(db);
        long smsId = StorePresetDataUtils.getMaxId(db, "sms") + 1L;
        long mmsId = StorePresetDataUtils.getMaxId(db, "pdu") + 1L;
        long partId = StorePresetDataUtils.getMaxId(db, "part") + 1L;
        long imId = StorePresetDataUtils.getMaxId(db, "im") + 1L;
        long ftId = StorePresetDataUtils.getMaxId(db, "ft") + 1L;

        // These are the starting values only. How many rows each kind got depends on the
        // ATTEMPT_INFO counts, not on anything in this Bundle.
        expectedResult.putLong("FIRST_THREAD_ID", threadId);
        expectedResult.putLong("FIRST_SMS_ID", smsId);
        expectedResult.putLong("FIRST_PDU_ID", mmsId);
        expectedResult.putLong("FIRST_PART_ID", partId);
        expectedResult.putLong("FIRST_IM_ID", imId);
        expectedResult.putLong("FIRST_FT_ID", ftId);

        // Every storeXxx helper below reads and advances this one object. The order of the calls
        // therefore decides which ids and thread each row gets.
        final StoreInfoManager infoManager = new StoreInfoManager(
            threadId, smsId, mmsId, imId, ftId, callerPkg, commonInfo);

        // Both the file directory and the thumbnail directory are created once per call. All six
        // media files are copied before any attempt runs. A failed copy throws before any row is
        // written.
        FileUtil.checkOrCreateDirectory(infoManager.mFileRoot, true);
        FileUtil.checkOrCreateDirectory(infoManager.mThumbRoot, true);
        FileUtil.fileCopy(SDCARD_DIR + infoManager.mFileNameMmsImage, infoManager.mFilePathMmsImage);
        FileUtil.fileCopy(SDCARD_DIR + infoManager.mFileNameMmsVideo, infoManager.mFilePathMmsVideo);
        FileUtil.fileCopy(SDCARD_DIR + infoManager.mFileNameFtImage, infoManager.mFilePathFtImage);
        FileUtil.fileCopy(SDCARD_DIR + infoManager.mThumbNameFtImage, infoManager.mThumbPathFtImage);
        FileUtil.fileCopy(SDCARD_DIR + infoManager.mFileNameFtVideo, infoManager.mFilePathFtVideo);
        FileUtil.fileCopy(SDCARD_DIR + infoManager.mThumbNameFtVideo, infoManager.mThumbPathFtVideo);

        // The content types and sizes must be set before the attempt loop, because the FT helpers
        // read the FT content type and size from infoManager on every row.
        infoManager.contentTypeMmsImage = "image/jpeg";
        infoManager.contentTypeMmsVideo = "video/mp4";
        infoManager.contentTypeFtImage = "image/jpeg";
        infoManager.contentTypeFtVideo = "video/mp4";
        infoManager.contentTypeThumbFtImage = "image/jpeg";
        infoManager.contentTypeThumbFtVideo = "image/jpeg";

        infoManager.fileSizeMmsImage = 100000L;
        infoManager.fileSizeMmsVideo = 200000L;
        infoManager.fileSizeFtImage = 300000L;
        infoManager.fileSizeFtVideo = 400000L;
        infoManager.thumbSizeFtImage = 100L;
        infoManager.thumbSizeFtVideo = 200L;

        // Unchecked cast. A value of any other type makes the cast throw ClassCastException, which
        // leaves execute after the rollback.
        ArrayList<ArrayList<Bundle>> attemptInfoList =
            (ArrayList<ArrayList<Bundle>>) extras.getSerializable("ATTEMPT_INFO");

        // A missing ATTEMPT_INFO inserts no rows. The files are still copied and the starting ids
        // are still returned.
        if (attemptInfoList != null) {
            for (int i = 0; i < attemptInfoList.size(); i++) {
                // Example: the second attempt list sets the attempt to 2. This stays visible in
                // the progress text until initProgressVariables runs after the last attempt.
                sRemoteProgressMessageAttempt = i + 1;
                storeThreads(db, infoManager, attemptInfoList.get(i));
            }
        }

        initProgressVariables();

        return expectedResult;
    }

    /**
     * Conversation Bundles are handled in list order. Each one adds its threads after those of the
     * Bundle before it, because infoManager keeps counting.
     */
    private static void storeThreads(SQLiteDatabase db, StoreInfoManager infoManager, ArrayList<Bundle> threadInfo) {
        for (Bundle conversationInfo : threadInfo) {
            storeThreadsByType(db, infoManager, conversationInfo);
        }
    }

    private static void storeThreadsByType(SQLiteDatabase db, StoreInfoManager infoManager, Bundle conversationInfo) {
        // A missing CONVERSATION_COUNT reads as 0, so the loops below make no threads for that
        // Bundle.
        final long count = conversationInfo.getLong("CONVERSATION_COUNT");
        final String type = conversationInfo.getString("CONVERSATION_TYPE");
        final ArrayList<Integer> messageCountList = conversationInfo.getIntegerArrayList("MESSAGE_COUNT_LIST");

        // A Bundle with no type, or with a missing or empty count list, is skipped with nothing
        // inserted. An unknown type is skipped in the switch as well.
        if (type != null && messageCountList != null && !messageCountList.isEmpty()) {
            switch (type) {
                case "ONE_TO_ONE" :
                    // Builds count threads of this kind, each filled from the same count list.
                    // Example: count 3 with list [2, 0, 0, 0, 1, 0, 0] makes three threads, each
                    // holding 2 SMS and 1 chat.
                    for (long i = 1; i <= count; i++) {
                        sRemoteProgressMessageConversationType = "ONE_TO_ONE";
                        sRemoteProgressMessageConversationCount = i;
                        storeOneToOneThreads(db, infoManager, messageCountList);
                    }
                    break;
                case "GROUP_MMS" :
                    for (long i = 1; i <= count; i++) {
                        sRemoteProgressMessageConversationType = "GROUP_MMS";
                        sRemoteProgressMessageConversationCount = i;
                        storeGroupMmsThreads(db, infoManager, messageCountList);
                    }
                    break;
                case "GROUP_CHAT" :
                    for (long i = 1; i <= count; i++) {
                        sRemoteProgressMessageConversationType = "GROUP_CHAT";
                        sRemoteProgressMessageConversationCount = i;
                        storeGroupChatThreads(db, infoManager, messageCountList);
                    }
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Makes one thread for the current mThreadId, then fills it with the seven message types in
     * order. The count list must have at least seven entries, or get throws
     * IndexOutOfBoundsException.
     */
    private static void storeOneToOneThreads(SQLiteDatabase db, StoreInfoManager infoManager, ArrayList<Integer> messageCountList) {
        long newCanonicalId = StorePresetDataUtils.insertCanonicalAddresses(db,
                String.valueOf(infoManager.mAddress + infoManager.mThreadId));
        StorePresetDataUtils.insertThread(db, infoManager.mThreadId, infoManager.mTimeStamp,
                String.valueOf(newCanonicalId));

        // message types 0..6: SMS, MMS text, MMS image, MMS video, chat, FT image, FT video
        for (int i = 0; i <= 6; i++) {
            // Each entry is unboxed to int, so a null entry throws NullPointerException. Indexes 0
            // to 6 are SMS, MMS text, MMS image, MMS video, chat, FT image and FT video.
            storeOneToOneMessages(db, infoManager, i, messageCountList.get(i));
        }

        // The thread id advances only after all seven types are inserted. That is why every
        // message of the thread shares this thread id and the recipient derived from it.
        infoManager.increaseThreadId();
    }

    /**
     * Maps a message-type index to its insert helper. Any other index matches no case and inserts
     * nothing.
     */
    private static void storeOneToOneMessages(SQLiteDatabase db, StoreInfoManager infoManager, int type, int count) {
        switch (type) {
            case 0 :
                storeOneToOneSms(db, infoManager, count);
                break;
            case 1 :
                storeOneToOneMmsText(db, infoManager, count);
                break;
            case 2 :
                storeOneToOneMmsImage(db, infoManager, count);
                break;
            case 3 :
                storeOneToOneMmsVideo(db, infoManager, count);
                break;
            case 4 :
                storeOneToOneChat(db, infoManager, count);
                break;
            case 5 :
                storeOneToOneFtImage(db, infoManager, count);
                break;
            case 6 :
                storeOneToOneFtVideo(db, infoManager, count);
                break;
            default :
        }
    }

    /**
     * Inserts count SMS rows into the current thread, taking one mSmsId per row. The recipient is
     * built once because mThreadId does not change inside the loop. A count of zero or below
     * inserts nothing.
     */
    private static void storeOneToOneSms(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "SMS";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            // Here the message row carries the derived recipient. In storePresetConversations, by
            // contrast, message rows get the raw TAG_ADDRESS. The timestamp comes from
            // infoManager.mTimeStamp, which no line in this class assigns.
            StorePresetDataUtils.insertSms(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mSmsId, recipients, infoManager.mThreadId,
                            "CONVERSATION_MESSAGE_SMS_" + infoManager.mSmsId);
            // Advancing after the insert makes the next SMS, in this thread or a later one, take
            // the following id.
            infoManager.increaseSmsId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Inserts count MMS text rows, each with an address row under the same pdu id. mPduId is
     * advanced only after both rows are written.
     */
    private static void storeOneToOneMmsText(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "MMS_TEXT";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertMmsText(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mPduId, recipients, infoManager.mThreadId,
                            infoManager.mMmsSubject, "CONVERSATION_MESSAGE_MMS_TEXT_" + infoManager.mPduId);

            // Must run before increaseMmsId so the address row is keyed by the pdu id just
            // inserted.
            StorePresetDataUtils.insertAddress(db, infoManager.mPduId, recipients);

            infoManager.increaseMmsId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Like the text helper, but every row points at the MMS image file, whose path is built from
     * mFileRoot and the file name.
     */
    private static void storeOneToOneMmsImage(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "MMS_IMAGE";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (int i = 1; i <= count; i++) {
            StorePresetDataUtils.insertMmsImage(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mPduId, recipients, infoManager.mThreadId,
                            infoManager.mFileNameMmsImage,
                                infoManager.mFileRoot + infoManager.mFileNameMmsImage);

            StorePresetDataUtils.insertAddress(db, infoManager.mPduId, recipients);

            infoManager.increaseMmsId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Video counterpart of the image helper. Rows share the pdu counter with text and image MMS,
     * so the three types take consecutive pdu ids within a thread.
     */
    private static void storeOneToOneMmsVideo(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "MMS_VIDEO";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (int i = 1; i <= count; i++) {
            StorePresetDataUtils.insertMmsVideo(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mPduId, recipients, infoManager.mThreadId,
                            infoManager.mFileNameMmsVideo,
                                infoManager.mFileRoot + infoManager.mFileNameMmsVideo);

            StorePresetDataUtils.insertAddress(db, infoManager.mPduId, recipients);

            infoManager.increaseMmsId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Chat rows take ids from mImId and get no address row. The recipient is derived the same way
     * as for SMS.
     */
    private static void storeOneToOneChat(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "CHAT";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertIm(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mImId, recipients,
                            infoManager.mThreadId, "CONVERSATION_MESSAGE_CHAT_" + infoManager.mImId);
            infoManager.increaseImId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Each FT image row gets the FT size and content type set on infoManager before the attempt
     * loop, plus the shared file and thumbnail paths. FT image and FT video share the mFtId
     * counter.
     */
    private static void storeOneToOneFtImage(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "FT_IMAGE";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertFtImage(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mFtId, recipients, infoManager.mThreadId,
                            infoManager.fileSizeFtImage, infoManager.contentTypeFtImage,
                                infoManager.mFileNameFtImage, infoManager.mFilePathFtImage, infoManager.mThumbPathFtImage);
            infoManager.increaseFtId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Same as the FT image helper, with the video size, content type and paths. The ids continue
     * from the last FT image row.
     */
    private static void storeOneToOneFtVideo(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "FT_VIDEO";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertFtVideo(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mFtId, recipients, infoManager.mThreadId,
                            infoManager.fileSizeFtVideo, infoManager.contentTypeFtVideo,
                                infoManager.mFileNameFtVideo, infoManager.mFilePathFtVideo, infoManager.mThumbPathFtVideo);
            infoManager.increaseFtId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Makes one thread with two recipients, derived from the main and group MMS addresses, then
     * inserts the three MMS types. Only list indexes 0 to 2 are read, so the list needs at least
     * three entries.
     */
    private static void storeGroupMmsThreads(SQLiteDatabase db, StoreInfoManager infoManager,
            ArrayList<Integer> messageCountList) {
        String recipients1 = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        String recipients2 = String.valueOf(infoManager.mAddressGroupMms + infoManager.mThreadId);

        long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipients1);
        long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipients2);
        // The thread's recipient list is the two canonical ids joined by a space, the same format
        // storePresetConversations uses for groups.
        StorePresetDataUtils.insertThread(db, infoManager.mThreadId, infoManager.mTimeStamp,
                String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

        // message types 0..2: MMS text, MMS image, MMS video
        for (int i = 0; i <= 2; i++) {
            storeGroupMmsMessages(db, infoManager, i, messageCountList.get(i));
        }

        infoManager.increaseThreadId();
    }

    /**
     * Index 0 is MMS text, 1 is MMS image and 2 is MMS video. Any other index inserts nothing.
     */
    private static void storeGroupMmsMessages(SQLiteDatabase db, StoreInfoManager infoManager, int type, int count) {
        switch (type) {
            case 0 :
                storeGroupMmsMmsText(db, infoManager, count);
                break;
            case 1 :
                storeGroupMmsMmsImage(db, infoManager, count);
                break;
            case 2 :
                storeGroupMmsMmsVideo(db, infoManager, count);
                break;
            default :
        }
    }

    /**
     * The pdu row takes the first recipient. The address rows for the same pdu id list both
     * recipients.
     */
    private static void storeGroupMmsMmsText(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "MMS_TEXT";
        String recipients1 = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        String recipients2 = String.valueOf(infoManager.mAddressGroupMms + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertMmsText(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mPduId, recipients1, infoManager.mThreadId,
                            infoManager.mMmsSubject,
                                "CONVERSATION_MESSAGE_GROUP_MMS_PDU_TEXT_" + infoManager.mPduId);

            // If the two recipients are equal strings, the set holds one entry and a single
            // address row is written.
            HashSet<String> address_set = new HashSet<String>();
            address_set.add(recipients1);
            address_set.add(recipients2);
            StorePresetDataUtils.insertAddress(db, infoManager.mPduId, address_set);

            infoManager.increaseMmsId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Image variant of the group MMS text helper. It uses the same two recipients and the same
     * address-row handling.
     */
    private static void storeGroupMmsMmsImage(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "MMS_IMAGE";
        String recipients1 = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        String recipients2 = String.valueOf(infoManager.mAddressGroupMms + infoManager.mThreadId);
        for (int i = 1; i <= count; i++) {
            StorePresetDataUtils.insertMmsImage(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mPduId, recipients1, infoManager.mThreadId,
                            infoManager.mFileNameMmsImage,
                                infoManager.mFileRoot + infoManager.mFileNameMmsImage);

            HashSet<String> address_set = new HashSet<String>();
            address_set.add(recipients1);
            address_set.add(recipients2);
            StorePresetDataUtils.insertAddress(db, infoManager.mPduId, address_set);

            infoManager.increaseMmsId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Video variant. Its ids continue from the image rows through the shared mPduId counter.
     */
    private static void storeGroupMmsMmsVideo(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "MMS_VIDEO";
        String recipients1 = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        String recipients2 = String.valueOf(infoManager.mAddressGroupMms + infoManager.mThreadId);
        for (int i = 1; i <= count; i++) {
            StorePresetDataUtils.insertMmsVideo(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mPduId, recipients1, infoManager.mThreadId,
                            infoManager.mFileNameMmsVideo,
                                infoManager.mFileRoot + infoManager.mFileNameMmsVideo);

            HashSet<String> address_set = new HashSet<String>();
            address_set.add(recipients1);
            address_set.add(recipients2);
            StorePresetDataUtils.insertAddress(db, infoManager.mPduId, address_set);

            infoManager.increaseMmsId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * Like storeGroupMmsThreads, but the second recipient comes from the group chat address. It
     * fills chat, FT image and FT video from list indexes 0 to 2.
     */
    private static void storeGroupChatThreads(SQLiteDatabase db, StoreInfoManager infoManager,
            ArrayList<Integer> messageCountList) {
        String recipients1 = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        String recipients2 = String.valueOf(infoManager.mAddressGroupChat + infoManager.mThreadId);

        long newCanonicalId1 = StorePresetDataUtils.insertCanonicalAddresses(db, recipients1);
        long newCanonicalId2 = StorePresetDataUtils.insertCanonicalAddresses(db, recipients2);
        StorePresetDataUtils.insertThread(db, infoManager.mThreadId, infoManager.mTimeStamp,
                String.valueOf(newCanonicalId1) + " " + String.valueOf(newCanonicalId2));

        // message types 0..2: chat, FT image, FT video
        for (int i = 0; i <= 2; i++) {
            storeGroupChatMessages(db, infoManager, i, messageCountList.get(i));
        }

        infoManager.increaseThreadId();
    }

    /**
     * Index 0 is chat, 1 is FT image and 2 is FT video. Any other index inserts nothing.
     */
    private static void storeGroupChatMessages(SQLiteDatabase db, StoreInfoManager infoManager, int type, int count) {
        switch (type) {
            case 0 :
                storeGroupChatChat(db, infoManager, count);
                break;
            case 1 :
                storeGroupChatFtImage(db, infoManager, count);
                break;
            case 2 :
                storeGroupChatFtVideo(db, infoManager, count);
                break;
            default :
        }
    }

    /**
     * Group chat messages carry only the first recipient. The second recipient appears only in the
     * thread's canonical addresses, and no address rows are written.
     */
    private static void storeGroupChatChat(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "CHAT";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertIm(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mImId, recipients,
                            infoManager.mThreadId, "CONVERSATION_MESSAGE_GROUP_CHAT_IM_" + infoManager.mImId);
            infoManager.increaseImId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * The FT image rows of a group chat use the same files, size and content type as the
     * one-to-one FT image helper.
     */
    private static void storeGroupChatFtImage(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "FT_IMAGE";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertFtImage(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mFtId, recipients, infoManager.mThreadId,
                            infoManager.fileSizeFtImage, infoManager.contentTypeFtImage,
                                infoManager.mFileNameFtImage, infoManager.mFilePathFtImage, infoManager.mThumbPathFtImage);
            infoManager.increaseFtId();
            sRemoteProgressMessageCount = i;
        }
    }

    /**
     * FT video rows of a group chat. They take the next mFtId values after any FT image rows of
     * the same thread.
     */
    private static void storeGroupChatFtVideo(SQLiteDatabase db, StoreInfoManager infoManager, int count) {
        sRemoteProgressMessageType = "FT_VIDEO";
        String recipients = String.valueOf(infoManager.mAddress + infoManager.mThreadId);
        for (long i = 1; i <= count; i++) {
            StorePresetDataUtils.insertFtVideo(db, infoManager.mCallerPkg, infoManager.mSimImsi,
                    infoManager.mTimeStamp, infoManager.mFtId, recipients, infoManager.mThreadId,
                            infoManager.fileSizeFtVideo, infoManager.contentTypeFtVideo,
                                infoManager.mFileNameFtVideo, infoManager.mFilePathFtVideo, infoManager.mThumbPathFtVideo);
            infoManager.increaseFtId();
            sRemoteProgressMessageCount = i;
        }
    }
}
