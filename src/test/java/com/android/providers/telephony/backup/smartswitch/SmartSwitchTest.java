/*
 * Drives the app's message backup and restore receivers end to end, as the transfer app would.
 * Each test fills the message database and attachment folders directly through
 * MmsSmsDatabaseHelper, sends a REQUEST_ broadcast that names a shared folder and a session key,
 * and waits for the matching RESPONSE_ broadcast. It then checks the reply's RESULT/ERR_CODE pair
 * and the rows and files brought back. Replies are found by polling the application's sent
 * broadcasts while idling the main looper, because the jobs finish asynchronously. Other tests
 * cover the documents provider of the instant snapshot, the init-sync flag and the error codes.
 */
package com.android.providers.telephony.backup.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SemSQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Telephony;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.common.CryptoHelper;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.ZipUtil;
import com.samsung.android.scloud.CloudBackupHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SmartSwitchTest {
    /**
     * Prefix shared by every request, response and notice action these tests send or await.
     */
    private static final String ACTION = "com.samsung.android.intent.action.";
    /**
     * Every table clearMessages empties, threads and canonical addresses included, so a restore
     * starts with no conversations left.
     */
    private static final String[] TABLES = {"sms", "pdu", "part", "addr", "im", "ft", "threads",
            "im_threads", "canonical_addresses"};

    private Application mApp;
    private File mShared;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stands for the transfer app's shared folder: its URI comes first in PATH_URIS, and
        // backups write their .edb files and snapshot lists into it.
        mShared = new File(mApp.getCacheDir(), "shared");
        mShared.mkdirs();
    }

    private SQLiteDatabase db() {
        return MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase();
    }

    /**
     * Takes alternating column and value arguments. A String is stored as text and any other value
     * must be a Number, stored as long, so ("type", 1) stores 1L. The returned row id links the
     * addr and part rows to their pdu.
     */
    private long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof String) {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
            }
        }
        return db().insertOrThrow(table, null, values);
    }

    /**
     * Returns the first column of the first row; DatabaseUtils.stringForQuery throws
     * SQLiteDoneException when the query finds no row.
     */
    private String text(String sql) {
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    private static File write(File dir, String name, String content) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An SMS and an MMS with a part file in one conversation. */
    private void insertSmsAndMms() throws Exception {
        // The SMS and the MMS share the thread made for this address.
        long tid = Telephony.Threads.getOrCreateThreadId(mApp, "+15550001");
        insert("sms", "thread_id", tid, "address", "+15550001", "body", "hello sms", "type", 1,
                "date", 1000L);
        long pdu = insert("pdu", "thread_id", tid, "msg_box", 1, "m_type", 132, "date", 2,
                "tr_id", "tr1", "m_id", "mid1");
        // Addr and part rows point at the pdu through its row id in msg_id and mid.
        insert("addr", "msg_id", pdu, "address", "+15550001", "type", 137, "charset", 106);
        // getDir("parts") is the app's own parts folder, and _data keeps the absolute path that
        // the restore checks read the content back from.
        File part = write(mApp.getDir("parts", 0), "PART_1.jpg", "mms part image");
        insert("part", "mid", pdu, "seq", 0, "ct", "image/jpeg", "name", "PART_1.jpg",
                "_data", part.getPath());
    }

    /** A chat and a file transfer, with the original file and its thumbnail. */
    private void insertChatAndFt() throws Exception {
        long tid = Telephony.Threads.getOrCreateThreadId(mApp, "+15550002");
        // Ties session s1 to the normal thread, so the chat and the file transfer below belong to
        // that conversation.
        insert("im_threads", "normal_thread_id", tid, "session_id", "s1", "im_type", 1);
        insert("im", "thread_id", tid, "address", "+15550002", "body", "hello chat", "type", 1,
                "date", 3000L, "session_id", "s1", "imdn_message_id", "imdn1");
        File original = write(mApp.getDir("parts", 0), "photo.jpg", "ft original");
        // The thumbnail lives in a separate ft_files folder from the original, so a restore has to
        // bring back both folders.
        File thumb = write(mApp.getDir("ft_files", 0), "thumb_photo.jpg", "ft thumbnail");
        insert("ft", "thread_id", tid, "address", "+15550002", "type", 1, "status", 3,
                "date", 4000L, "session_id", "s1", "imdn_message_id", "imdn2",
                "file_name", "photo.jpg", "file_path", original.getPath(),
                "thumbnail_path", thumb.getPath(), "file_size", 11);
    }

    /** Moves a row's file to another phone's folder, as a backup from that phone names it. */
    private File moveToAnotherPhone(String table, String column) throws Exception {
        // Reads the column's path from the table's first row, moves that file into
        // cache/other_phone, and rewrites the column in every row of the table; each caller's
        // table holds one row here. The caller deletes the moved file later, so a restore can only
        // use the copy carried in the backup.
        File file = new File(text("SELECT " + column + " FROM " + table));
        File moved = new File(new File(mApp.getCacheDir(), "other_phone"), file.getName());
        moved.getParentFile().mkdirs();
        Files.move(file.toPath(), moved.toPath());
        db().execSQL("UPDATE " + table + " SET " + column + " = ?", new Object[] {moved.getPath()});
        return moved;
    }

    /** Empties the message tables and the attachment folders. */
    private void clearMessages() {
        for (String table : TABLES) {
            db().delete(table, null, null);
        }
        for (String dir : new String[] {"parts", "ft_files"}) {
            // getDir creates each folder, so listFiles has a folder to list even when it is empty.
            for (File file : mApp.getDir(dir, 0).listFiles()) {
                file.delete();
            }
        }
    }

    /** A request of the transfer app, naming its shared folder and the documents in it. */
    private Intent request(String action, String... documents) {
        // Builds a comma-separated list with the folder first, then each document. For example,
        // request("X", "Message.edb") yields the shared folder's file URI followed by ",", then
        // the URI of shared/Message.edb.
        StringBuilder uris = new StringBuilder(Uri.fromFile(mShared).toString());
        for (String document : documents) {
            uris.append(',').append(Uri.fromFile(new File(mShared, document)));
        }
        // The session key is what the backup archives are encrypted with; the file-restore and
        // no-database tests encrypt with the same string.
        return new Intent(ACTION + action).putExtra("PATH_URIS", uris.toString())
                .putExtra("SESSION_KEY", "session key").putExtra("SOURCE", "SmartSwitch");
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Copies the recorded broadcasts before iterating, so a broadcast added while the loop
        // runs does not disturb it.
        for (Intent intent : new ArrayList<>(shadowOf(mApp).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Sends the requests to the app's receiver and waits for as many replies. */
    private List<Intent> send(Intent... requests) throws Exception {
        // Derives the reply action from the first request, e.g. REQUEST_BACKUP_MESSAGE_DB becomes
        // RESPONSE_BACKUP_MESSAGE_DB; every request in one call must share that action. Earlier
        // replies are counted first so that only the new ones are returned.
        String reply = requests[0].getAction().replace("REQUEST_", "RESPONSE_");
        int before = sent(reply).size();
        for (Intent request : requests) {
            mApp.sendBroadcast(request);
        }
        return await(reply, before + requests.length).subList(before, before + requests.length);
    }

    /** Waits until the app has sent the action count times in all. */
    private List<Intent> await(String action, int count) throws Exception {
        // Polls up to 600 times with 50 ms pauses, about 30 seconds, idling the main looper each
        // time so posted replies get delivered; on timeout it fails with the action's name.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            List<Intent> found = sent(action);
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Formats the reply as "RESULT/ERR_CODE", with -1 for a missing extra; the tests expect "0/0"
     * on success and "1/n" on failure with error code n.
     */
    private static String result(Intent reply) {
        return reply.getIntExtra("RESULT", -1) + "/" + reply.getIntExtra("ERR_CODE", -1);
    }

    @Test
    public void dbBackupThenRestoreBringsMessagesAndFilesBack() throws Exception {
        insertSmsAndMms();
        insertChatAndFt();
        File part = moveToAnotherPhone("part", "_data");
        File thumbnail = moveToAnotherPhone("ft", "thumbnail_path");

        // A cancel shuts the backup executor down; the next start still runs, and a start
        // arriving while it runs answers busy.
        mApp.sendBroadcast(request("REQUEST_BACKUP_MESSAGE_DB").putExtra("ACTION", 2));
        // Lets the cancel run before the two starts are sent.
        ShadowLooper.idleMainLooper();
        // Two identical starts sent back to back: the second is answered busy (1/6) while the
        // first still runs, so its reply comes first, and the first then answers 0/0 with a
        // positive REQ_SIZE.
        List<Intent> replies = send(request("REQUEST_BACKUP_MESSAGE_DB"),
                request("REQUEST_BACKUP_MESSAGE_DB"));
        assertEquals("1/6", result(replies.get(0)));
        assertEquals("0/0", result(replies.get(1)));
        assertTrue(replies.get(1).getIntExtra("REQ_SIZE", 0) > 0);
        // The DB backup writes the message archive and the file-transfer archive into the shared
        // folder.
        assertTrue(new File(mShared, "Message.edb").length() > 0);
        assertTrue(new File(mShared, "RcsFtFiles.edb").length() > 0);

        // The restore finds the files in this phone's folders only.
        part.delete();
        thumbnail.delete();
        // Clears the rows and this phone's attachment folders as well, so every file read below
        // must come out of the two archives.
        clearMessages();
        Intent reply = send(request("REQUEST_RESTORE_MESSAGE_DB", "Message.edb",
                "RcsFtFiles.edb")).get(0);
        assertEquals("0/0", result(reply));
        assertEquals("hello sms", text("SELECT body FROM sms"));
        // Reads the file at the restored _data path, which proves the attachment itself was
        // written back and not just its row.
        assertEquals("mms part image", read(new File(text("SELECT _data FROM part"))));
        assertEquals("hello chat", text("SELECT body FROM im"));
        assertEquals("ft original", read(new File(text("SELECT file_path FROM ft"))));
        assertEquals("ft thumbnail", read(new File(text("SELECT thumbnail_path FROM ft"))));
    }

    @Test
    public void instantSnapshotAndRestoreGoThroughTheDocumentsProvider() throws Exception {
        insertSmsAndMms();
        // A BACKUP snapshot stages the data and writes backuplist.json into the shared folder,
        // with a files array of uri and path entries.
        Intent reply = send(request("REQUEST_INSTANT_SNAPSHOT").putExtra("FLOW_TYPE", "BACKUP"))
                .get(0);
        assertEquals("0/0", result(reply));

        // The cloud app reads each listed document through the provider.
        JSONArray files = new JSONObject(read(new File(mShared, "backuplist.json")))
                .getJSONArray("files");
        Map<String, byte[]> uploaded = new HashMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Opens each listed document URI as the cloud app would and keeps its bytes under the
            // listed path.
            try (InputStream in = mApp.getContentResolver()
                    .openInputStream(Uri.parse(file.getString("uri")))) {
                uploaded.put(file.getString("path"), in.readAllBytes());
            }
        }
        // The test expects exactly two documents in the list for this data.
        assertEquals(2, uploaded.size());
        // A document id that climbs out of its root with ../ must be refused with
        // FileNotFoundException.
        Uri outside = DocumentsContract.buildDocumentUri(
                "com.android.providers.telephony.bnr_documents", "root:../outside");
        assertThrows(FileNotFoundException.class,
                () -> mApp.getContentResolver().openInputStream(outside));
        // The snapshot is staged in the data folder's backup directory, and the upload-done notice
        // removes that whole directory.
        File backupDir = new File(mApp.getDataDir(), "backup");
        assertTrue(new File(backupDir, "mmssms.db").exists());
        mApp.sendBroadcast(new Intent(ACTION + "NOTICE_INSTANT_UPLOAD_DONE")
                .putExtra("FLOW_TYPE", "BACKUP"));
        ShadowLooper.idleMainLooper();
        assertFalse(backupDir.exists());

        clearMessages();
        // A RESTORE snapshot writes a new backuplist.json whose root_uri is the folder the cloud
        // app fills with documents.
        reply = send(request("REQUEST_INSTANT_SNAPSHOT").putExtra("FLOW_TYPE", "RESTORE")).get(0);
        assertEquals("0/0", result(reply));
        Uri root = Uri.parse(new JSONObject(read(new File(mShared, "backuplist.json")))
                .getString("root_uri"));
        for (Map.Entry<String, byte[]> file : uploaded.entrySet()) {
            Uri parent = root;
            // A path with a folder, such as "a/b", first creates directory a under the root, then
            // document b inside it; a plain name goes straight under the root.
            String[] names = file.getKey().split("/");
            if (names.length > 1) {
                parent = DocumentsContract.createDocument(mApp.getContentResolver(), root,
                        DocumentsContract.Document.MIME_TYPE_DIR, names[0]);
            }
            Uri doc = DocumentsContract.createDocument(mApp.getContentResolver(), parent,
                    "application/octet-stream", names[names.length - 1]);
            try (OutputStream out = mApp.getContentResolver().openOutputStream(doc)) {
                out.write(file.getValue());
            }
        }

        // The instant restore reads the documents placed under the root back into the database.
        assertEquals("0/0", result(send(request("REQUEST_INSTANT_RESTORE")).get(0)));
        assertEquals("hello sms", text("SELECT body FROM sms"));
        assertEquals("mms part image", read(new File(text("SELECT _data FROM part"))));
    }

    @Test
    public void rcsBackupThenRestoreBringsChatsAndFilesBack() throws Exception {
        insertChatAndFt();
        // Only the thumbnail is moved away; the original stays in this phone's parts folder.
        File thumbnail = moveToAnotherPhone("ft", "thumbnail_path");
        // The RCS backup writes RcsMessage.edb and RcsFtFiles.edb, the two documents the restore
        // below names.
        assertEquals("0/0", result(send(request("REQUEST_BACKUP_MESSAGE")).get(0)));

        thumbnail.delete();
        clearMessages();
        Intent reply = send(request("REQUEST_RESTORE_MESSAGE", "RcsMessage.edb",
                "RcsFtFiles.edb")).get(0);
        assertEquals("0/0", result(reply));
        assertEquals("hello chat", text("SELECT body FROM im"));
        assertEquals("ft original", read(new File(text("SELECT file_path FROM ft"))));
        assertEquals("ft thumbnail", read(new File(text("SELECT thumbnail_path FROM ft"))));
    }

    @Test
    public void restoreStateBroadcastsSetTheFlags() {
        // A "start" state sets the init-sync flag in BnRUtils and a "finish" state clears it.
        mApp.sendBroadcast(new Intent("com.sec.android.mms.INIT_SYNC_STATE")
                .putExtra("initialSyncState", "start"));
        ShadowLooper.idleMainLooper();
        assertTrue(BnRUtils.isDoingInitSync());
        mApp.sendBroadcast(new Intent("com.sec.android.mms.INIT_SYNC_STATE")
                .putExtra("initialSyncState", "finish"));
        ShadowLooper.idleMainLooper();
        assertFalse(BnRUtils.isDoingInitSync());
    }

    @Test
    public void fileRestoreBringsBackWhatTheRecordClientsBackedUp() throws Exception {
        insertSmsAndMms();
        // Initialised with the same string as each request's session key, so the receiver can
        // decrypt what is encrypted here.
        CryptoHelper crypto = new CryptoHelper();
        crypto.initCrypto("session key", 0);
        for (String name : new String[] {"SMS", "MMS"}) {
            File records = new File(mApp.getCacheDir(), name + ".json");
            // Each record client writes its records to a JSON file, which is then encrypted into
            // the lower-cased name with _restore.bk, e.g. sms_restore.bk.
            CloudBackupHost.run(mApp, "backup", name, records);
            crypto.encrypt(records.getPath(),
                    new File(mShared, name.toLowerCase() + "_restore.bk").getPath());
        }

        clearMessages();
        Intent reply = send(request("REQUEST_RESTORE_MESSAGE_FILE", "sms_restore.bk",
                "mms_restore.bk")).get(0);
        assertEquals("0/0", result(reply));
        assertTrue(reply.getIntExtra("REQ_SIZE", 0) > 0);
        assertEquals("hello sms", text("SELECT body FROM sms"));
        assertEquals("mms part image", read(new File(text("SELECT _data FROM part"))));
    }

    @Test
    public void dbRestoreAfterACrashMergesTheLeftCopyBack() throws Exception {
        insertSmsAndMms();
        // Fakes a restore cut short: a copy of the database holding the SMS is left in
        // database_temp, and the SMS is then deleted from the live database.
        File tempDb = new File(mApp.getDataDir(), "database_temp/mmssms.db");
        tempDb.getParentFile().mkdirs();
        SemSQLiteDatabase.semBackupDatabaseFile(db().getPath(), tempDb.getPath());
        db().delete("sms", null, null);

        // The request is answered busy while the left copy is merged, to the end of the restore.
        String restoreEnd = "com.samsung.android.messaging.intent.action.TP_SYNC_FOR_RESTORE_MESSAGE";
        // Counts earlier end-of-restore broadcasts so that the wait below catches only the one
        // this restore sends.
        int ends = sent(restoreEnd).size();
        Intent reply = send(request("REQUEST_RESTORE_MESSAGE_DB", "Message.edb")).get(0);
        assertEquals("1/6", result(reply));
        // After the busy reply, the merge of the left copy runs to the end of the restore; the SMS
        // coming back and the copy being gone show that it was merged and removed.
        await(restoreEnd, ends + 1);
        assertEquals("hello sms", text("SELECT body FROM sms"));
        assertFalse(tempDb.exists());
    }

    @Test
    public void dbRestoreKeepsEveryChatOfTheOneTimestamp() throws Exception {
        long tid = Telephony.Threads.getOrCreateThreadId(mApp, "+15550002");
        insert("im_threads", "normal_thread_id", tid, "session_id", "s1", "im_type", 1);
        // The backup holds the thread but none of the chats inserted after it.
        assertEquals("0/0", result(send(request("REQUEST_BACKUP_MESSAGE_DB")).get(0)));
        // The phone's own chats, more of one date than one batch of the merge-back holds
        for (int i = 0; i < 101; i++) {
            insert("im", "thread_id", tid, "address", "+15550002", "body", "chat " + i, "type", 1,
                    "date", 3000L, "session_id", "s1", "imdn_message_id", "imdn" + i,
                    "transaction_id", i);
        }

        // Restoring the earlier backup merges the phone's own 101 chats back. All of them share
        // date 3000, so a batch break inside one date must neither lose nor duplicate a chat, and
        // the count must be exactly 101.
        assertEquals("0/0", result(send(request("REQUEST_RESTORE_MESSAGE_DB", "Message.edb"))
                .get(0)));
        assertEquals("101", text("SELECT count(*) FROM im"));
    }

    @Test
    public void failedDbJobsAnswerFailureAndKeepThePhonesFiles() throws Exception {
        insertSmsAndMms();
        Intent noKey = request("REQUEST_BACKUP_MESSAGE_DB");
        // Without a session key the DB backup answers 1/1 and writes no archive.
        noKey.removeExtra("SESSION_KEY");
        assertEquals("1/1", result(send(noKey).get(0)));
        assertFalse(new File(mShared, "Message.edb").exists());

        // An archive that holds attachments but no database
        File archive = new File(mApp.getCacheDir(), "no_database");
        // Puts a part file under the same name as this phone's part into the archive folder, then
        // zips and encrypts it as Message.edb.
        write(new File(archive, "app_parts"), "PART_1.jpg", "another phone's part");
        ZipUtil.toZip(archive.getPath(), archive.getPath() + ".zip");
        CryptoHelper crypto = new CryptoHelper();
        crypto.initCrypto("session key", 0);
        crypto.encrypt(archive.getPath() + ".zip", new File(mShared, "Message.edb").getPath());
        assertEquals("1/1", result(send(request("REQUEST_RESTORE_MESSAGE_DB", "Message.edb"))
                .get(0)));
        // The failed restore leaves this phone's part row and file as they were, not replaced by
        // the archive's file of the same name.
        assertEquals("mms part image", read(new File(text("SELECT _data FROM part"))));
    }

    @Test
    public void requestsThatCannotRunAnswerWithTheirErrorCode() throws Exception {
        // No documents and no save path
        Intent noPath = new Intent(ACTION + "REQUEST_BACKUP_MESSAGE_DB")
                .putExtra("SOURCE", "SmartSwitch");
        // With neither PATH_URIS nor SESSION_KEY the request answers error code 3.
        assertEquals("1/3", result(send(noPath).get(0)));
        // Documents that are not there
        assertEquals("1/1", result(send(request("REQUEST_RESTORE_MESSAGE_DB", "Message.edb"))
                .get(0)));
        assertEquals("1/1", result(send(request("REQUEST_RESTORE_MESSAGE")).get(0)));
        // The file restore with no documents answers code 3, while the other restores answer 1.
        assertEquals("1/3", result(send(request("REQUEST_RESTORE_MESSAGE_FILE")).get(0)));
        assertEquals("1/1", result(send(request("REQUEST_INSTANT_RESTORE")).get(0)));
        // No folder to hand the snapshot list to
        assertEquals("1/1", result(send(new Intent(ACTION + "REQUEST_INSTANT_SNAPSHOT")
                .putExtra("FLOW_TYPE", "BACKUP")).get(0)));

        // Comes last so that every request above runs with both storage permissions; without write
        // access the RCS backup answers code 4.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("1/4", result(send(request("REQUEST_BACKUP_MESSAGE")).get(0)));
    }
}
