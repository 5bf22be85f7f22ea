/*
 * Supports backup and restore of message data. It turns cursor rows into ContentValues or JSON and
 * back, maps IM threads from a backup database onto the live one, zips and unzips database
 * folders, and encrypts or decrypts files with AES. The thread helpers share static maps:
 * getImThreadInfo and getThreadImType must run against the backup database before
 * getThreadIdBySessionId or updateSystemMessageThreads, which read and fill those maps. Encryption
 * shares a static cipher, key, password and salt, so streamCrypt must be called before encrypt,
 * decrypt, encryptStream or decryptStream.
 */
package com.android.providers.telephony.backup;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.samsung.android.coreapps.sdk.easysignup.EasySignUpManager;
import com.sec.android.app.CscFeature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BnRUtils {
    private static final String TAG = "TP/BnRUtils";
    /**
     * Backup normal_thread_id to its ordered set of recipient addresses. It is rebuilt on every
     * getImThreadInfo call and read by getThreadIdBySessionId.
     */
    private static HashMap<Long,LinkedHashSet<String>> mImThreadInfo;
    /**
     * Backup thread id to restored thread id. It is reset by getImThreadInfo, filled by
     * getThreadIdBySessionId and searched in reverse by updateSystemMessageThreads.
     */
    private static HashMap<Long,Long> mThreadIdByBackupThreadIdMap;
    /**
     * Backup normal_thread_id to im_type, replaced by each getThreadImType call.
     */
    private static HashMap<Long,Integer> mThreadImType;
    /**
     * Backup normal_thread_id to alias, replaced by each getImThreadAlias call.
     */
    private static HashMap<Long,String> mThreadAlias;
    /**
     * Password set by streamCrypt; both key derivations read it, so they need streamCrypt to have
     * run first.
     */
    private static String mSecurityPassword;
    /**
     * 16-byte salt for level 1 keys: random when encrypting, read back from the file header when
     * decrypting.
     */
    private static byte[] mSalt;
    /**
     * Single AES/CBC/PKCS5Padding cipher created by streamCrypt. Each encryptStream or
     * decryptStream call re-initialises it with a fresh key and IV.
     */
    private static Cipher mCipher;
    private static SecretKeySpec mSecretKey;
    /**
     * Cached result of EasySignUpManager.getSupportedFeatures; -9 marks it as not yet queried.
     */
    public static int sEMSupportFeature = -9;
    /**
     * Copies every non-null column of the current row into ContentValues, choosing the getter by
     * the column's SQLite storage type. NULL columns match no case and are left out. _id is
     * dropped so that inserting the values gets a new row id.
     */
    public static ContentValues getContentValues(Cursor c) {

        ContentValues cv = new ContentValues();
        String[] keyArray = c.getColumnNames();
        for(int i = 0; i< keyArray.length; i++){
            switch(c.getType(i))
            {
                case Cursor.FIELD_TYPE_FLOAT:
                    cv.put(keyArray[i], c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    cv.put(keyArray[i], c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    cv.put(keyArray[i], c.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    cv.put(keyArray[i], c.getBlob(i));
                    break;
            }
        }

        if(cv.containsKey("_id")){
            cv.remove("_id");
        }

        return cv;
    }

    /**
     * Resets both thread maps, then fills mImThreadInfo from the backup im_threads table by
     * resolving each space-separated list of canonical address ids. A null database gives an empty
     * map. For example, display_recipient_ids "4 7", with canonical rows 4 → "+100" and 7 →
     * "+200", maps the thread to {"+100", "+200"} in that order.
     */
    public static HashMap<Long,LinkedHashSet<String>> getImThreadInfo(Context context, SQLiteDatabase backupDb) {
        mImThreadInfo = new HashMap<Long,LinkedHashSet<String>>();
        mThreadIdByBackupThreadIdMap =  new HashMap<Long,Long>();
        if (backupDb == null) {
            return mImThreadInfo;
        }
        Cursor cursor = backupDb.query("im_threads", new String[] {"normal_thread_id", "recipient_ids", "display_recipient_ids"}, null, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The address lookup is built once, and only when there is at least one thread
                    // row.
                    HashMap<Long,String> addressCache = getRecipientCache(context, backupDb);
                    do {
                        long normal_thread_id = cursor.getInt(0);
                        String ids = cursor.getString(2);
                        // Display ids take precedence; recipient_ids is the fallback when they are
                        // empty.
                        if (TextUtils.isEmpty(ids)) {
                            ids = cursor.getString(1);
                        }
                        if (!TextUtils.isEmpty(ids.trim())) {
                            LinkedHashSet<String> addressList = new LinkedHashSet<>();
                            String[] array_ids = ids.trim().split(" ");
                            for (String address: array_ids) {
                                // Ids without a canonical_addresses row are skipped rather than
                                // mapped to null. A token that is not a number throws, is caught
                                // below and ends the scan, keeping the threads read so far.
                                Long id = Long.valueOf(address);
                                if (addressCache.containsKey(id)) {
                                    addressList.add(addressCache.get(id));
                                }
                            }
                            mImThreadInfo.put(normal_thread_id, addressList);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "getImThreadInfo() : " + e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return mImThreadInfo;
    }

    /**
     * Reads the im_type of each backup thread so getThreadIdBySessionId can treat group threads
     * differently. A null database gives an empty map.
     */
    public static HashMap<Long,Integer> getThreadImType(Context context, SQLiteDatabase backupDb) {
        mThreadImType = new HashMap<Long,Integer>();
        if (backupDb == null) {
            return mThreadImType;
        }
        Cursor cursor = backupDb.query("im_threads", new String[] {"normal_thread_id", "im_type"}, null, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long threadId = cursor.getLong(0);
                        int imType = cursor.getInt(1);
                        mThreadImType.put(threadId, imType);
                    } while (cursor.moveToNext());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "getThreadImType() : " + e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return mThreadImType;
    }

    /**
     * Reads the alias of each backup thread into a fresh map; a null database gives an empty map.
     */
    public static HashMap<Long,String> getImThreadAlias(Context context, SQLiteDatabase backupDb) {
        mThreadAlias = new HashMap<Long,String>();
        if (backupDb == null) {
            return mThreadAlias;
        }
        Cursor cursor = backupDb.query("im_threads", new String[] {"normal_thread_id", "alias"}, null, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long threadId = cursor.getLong(0);
                        String imAlias = cursor.getString(1);
                        mThreadAlias.put(threadId, imAlias);
                    } while (cursor.moveToNext());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "getThreadImAlias() : " + e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return mThreadAlias;
    }

    /**
     * Loads the whole backup canonical_addresses table as id to address, used to resolve recipient
     * id lists.
     */
    private static HashMap<Long,String> getRecipientCache(Context context, SQLiteDatabase backupDb) {
        HashMap<Long,String> addressInfo = new HashMap<Long,String>();
        Cursor cursor = backupDb.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        long id = cursor.getLong(0);
                        String address = cursor.getString(1);
                        addressInfo.put(id, address);
                    } while (cursor.moveToNext());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "getRecipientCache() : " + e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return addressInfo;
    }

    /**
     * Maps a backup thread to a live thread in three steps: the cached mapping, then a provider
     * lookup by session id, then finding or creating a thread from the backed-up recipients. It
     * returns -1 when the first two steps give nothing and creation gives no id.
     * getOrCreateThreadId throws instead when it cannot allocate an id.
     */
    public static long getThreadIdBySessionId(Context context, long backupThreadId, String sessionID) {

        long threadId = -1;
        if (mThreadIdByBackupThreadIdMap.containsKey(backupThreadId)) {
            threadId = mThreadIdByBackupThreadIdMap.get(backupThreadId).longValue();
        } else {
            Uri uri = Uri.parse("content://mms-sms/im-info-by-sessionid/");
            Uri.Builder builder = uri.buildUpon();

            builder.appendQueryParameter("session_id", sessionID);

            uri = builder.build();
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            threadId = cursor.getLong(cursor.getColumnIndex("normal_thread_id"));
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                Log.e(TAG, "getThreadIdBySessionId() : " + e);
            }finally{
                if (cursor != null) {
                    cursor.close();
                }
            }
            // No live thread has this session, so one is found or created from the recipients
            // saved for the backup thread.
            if (threadId <= 0) {
                LinkedHashSet<String> recipients = mImThreadInfo.get(backupThreadId);
                if (recipients == null) {
                    recipients = new LinkedHashSet<String>();
                }
                // Needs getThreadImType to have run; a backup thread missing from that map makes
                // this unboxing throw.
                int imType = mThreadImType.get(backupThreadId).intValue();
                // For im_type 2 or 3 with zero or one known recipient, an empty recipient is
                // added, so the set grows by one. For example, {"+100"} becomes {"+100", ""}.
                if ((imType == 3 || imType == 2) && recipients.size() <= 1) {
                    recipients.add("");
                }
                threadId = getOrCreateThreadId(context, recipients, sessionID, "", true, false, "im");
            }
            // Positive ids are cached, so later messages of the same backup thread skip both
            // queries.
            if (threadId > 0) {
                mThreadIdByBackupThreadIdMap.put(backupThreadId, threadId);
                if (!mThreadImType.isEmpty()) {
                    Log.v(TAG, "im_type = " + mThreadImType.get(backupThreadId));
                    SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
                    // A thread that was im_type 3 in the backup is stored as im_type 2 in the live
                    // database.
                    if (mThreadImType.get(backupThreadId).intValue() == 3) {
                        ContentValues values = new ContentValues();
                        values.put("im_type", 2);
                        db.update("im_threads", values, "normal_thread_id=" + threadId, null);
                    }
                }
            }
        }
        return threadId;
    }

    /**
     * Asks the thread-by-sessionId provider URI for a thread id. Session, subject, type, the
     * creation flags and each recipient go as query parameters, and a null session, subject or
     * type is left off. It returns the first row's _id or -1, and throws IllegalArgumentException
     * when createThread is set and no id came back.
     */
    public static long getOrCreateThreadId(Context context,Set<String> recipients, String sessionId, String subject, boolean createThread, boolean forceCreateThread, String type) {
        Log.d(TAG, "getOrCreateThreadId sessionId " + sessionId);
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/thread-by-sessionId").buildUpon();
        long threadId = -1;
        if (sessionId != null) {
            uriBuilder.appendQueryParameter("session_id", sessionId);
        }
        if (subject != null) {
            uriBuilder.appendQueryParameter("subject", subject);
        }
        if (type != null) {
            uriBuilder.appendQueryParameter("type", type);
        }

        uriBuilder.appendQueryParameter("createthread", String.valueOf(createThread));
        if (forceCreateThread) {
            uriBuilder.appendQueryParameter("force_createthread", "true");
        } else {
            uriBuilder.appendQueryParameter("force_createthread", "false");
        }

        if (recipients != null) {
            for (String recipient : recipients) {
                // Email recipients are reduced to the bare address spec before being sent.
                if (Telephony.Mms.isEmailAddress(recipient)) {
                    recipient = Telephony.Mms.extractAddrSpec(recipient);
                }
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
        }

        Uri uri = uriBuilder.build();
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uri, new String[]{Telephony.Threads._ID}, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                } else {
                    Log.e(TAG, "getOrCreateThreadId returned no rows!");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "getOrCreateThreadId() : " + e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }

        if (createThread && (threadId == -1)) {
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }
        return threadId;
    }

    /**
     * Treats a row as already restored when the live table has any row with the same
     * transaction_id and date, both passed as string arguments. Query errors are logged and
     * reported as not duplicated.
     */
    public static boolean isDuplication(Context context, String table, ContentValues cv) {
        boolean bIsDuplicated = false;
        SQLiteDatabase restoreDb = MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();
        String where = "transaction_id=? AND date=?";
        String[] whereArgs = new String[] {
                String.valueOf(cv.get("transaction_id")), String.valueOf(cv.get("date"))
        };
        Cursor cursor = null;
        try {
            cursor = restoreDb.query(table, null, where, whereArgs, null, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                 bIsDuplicated = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "isDuplication() : " + e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return bIsDuplicated;
    }

    /**
     * Broadcasts a request to recheck IM threads, then notifies content observers.
     */
    public static void notifyRestore(Context context) {
        Intent intent = new Intent("com.samsung.mms.freemessage.ACTION_REQUEST_CHECK_IMTHREAD");
        context.sendBroadcast(intent);
        notifyChange(context);
    }

    /**
     * Notifies observers of the combined message URI and the conversation list, then sends the
     * read-change broadcast with a count of 1.
     */
    public static void notifyChange(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.notifyChange(Telephony.MmsSms.CONTENT_URI, null);
        cr.notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
        MmsSmsProvider.handleReadChangedBroadcast(1, context, null);
    }

    /**
     * Zips a file or directory tree into zipPathName at deflate level 8. It returns true only if
     * every entry was written and every stream closed without error. A missing source returns
     * false without creating the zip.
     */
    public static boolean MessageDbToZip(String srcPathName, String zipPathName) {
        boolean bReturn = false;

        File srcFile = new File(srcPathName);
        if(srcFile.isDirectory() == false && srcFile.isFile() == false) {
            return bReturn;
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
        try {

            fos = new FileOutputStream(zipPathName);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel(8);
            bReturn = compress(zos, srcPathName, srcFile);

        } catch(FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "MessageDbToZip() : " + e);
        } finally {
            // Streams close from outermost to innermost. finish writes the zip central directory,
            // and any failure here turns the result to false.
            if(zos != null) {
                try {
                    zos.finish();
                    zos.close();
                } catch(Exception e) {
                    bReturn = false;
                }
            }
            if(bos != null) {
                try {
                    bos.close();
                } catch(Exception e) {
                    bReturn = false;
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch(Exception e) {
                    bReturn = false;
                }
            }
        }

        return bReturn;
    }

    /**
     * Recursively adds regular files under fileName to the zip. Entry names are the file path with
     * the srcPathName prefix removed, so source "/a/db" and file "/a/db/x/m.db" give entry
     * "/x/m.db". A failure on one file marks the result false, but the remaining files are still
     * added.
     */
    public static boolean compress(ZipOutputStream zos, String srcPathName, File fileName) {
        boolean bReturn = true;

        BufferedInputStream bis = null;

        if(fileName.isDirectory()) {
            File[] arrayFile = fileName.listFiles();
            if(arrayFile != null) {
                for(File file : arrayFile) {
                    if(compress(zos, srcPathName, file) == false) {
                        bReturn = false;
                    }
                }
            }
        } else {
            try {
                bis = new BufferedInputStream(new FileInputStream(fileName));
                String szFilePath = fileName.getPath();
                String szZipFileName = szFilePath.substring(srcPathName.length(), szFilePath.length());
                ZipEntry zipEntry = new ZipEntry(szZipFileName);
                zipEntry.setTime(fileName.lastModified());
                zos.putNextEntry(zipEntry);

                byte[] buffer = new byte[4096];
                int readCnt = 0;

                while((readCnt = bis.read(buffer, 0, 4096)) != -1) {
                    zos.write(buffer, 0, readCnt);
                }
            } catch(Exception e) {
                bReturn = false;
                e.printStackTrace();
                Log.e(TAG, "compress() : " + e);
            }
            finally {

                if(bis != null) {
                    try {
                        bis.close();
                    } catch(IOException e) {
                        Log.e(TAG, "compress() : " + e);
                    }
                }
                // Closes the entry even when writing failed, ending it before the next file is
                // added.
                try {
                    zos.closeEntry();
                } catch(IOException e) {
                    Log.e(TAG, "compress() : " + e);
                }
            }
        }
        return bReturn;

    }

    /**
     * Unzips src into dest by appending each entry name to dest as a string, so entries written by
     * compress with a leading separator land under dest: dest "/r" and entry "/x/m.db" give
     * "/r/x/m.db". Entries whose canonical path leaves dest are skipped, and parent directories
     * are created one path segment at a time. Errors are logged and end the extraction.
     */
    public static void extract(String src, String dest) {

        ZipInputStream zipInputStream = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            fileInputStream = new FileInputStream(src);
            zipInputStream = new ZipInputStream(new BufferedInputStream(
                    fileInputStream));
            ZipEntry zipEntry = null;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                String[] szName = zipEntryName.split("/");
                File file = new File(dest + zipEntryName);
                if (!isInsideDirectory(dest, file)) {
                    Log.e(TAG, "extract() : skipping entry outside destination, " + zipEntryName);
                    continue;
                }

                // Each name segment before the last becomes a directory level under dest; the last
                // segment is the file itself.
                if (szName.length > 1)
                {
                    String destPath = dest;
                    for (int i = 0; i < szName.length - 1; i++)
                    {
                        destPath += File.separator + szName[i];
                        File dir = new File(destPath);
                        if (isInsideDirectory(dest, dir)) {
                            dir.mkdirs();
                        }
                    }
                }
                // An existing target is left as is, so extracting twice into the same place keeps
                // the first copy.
                if (file.exists() == false) {
                    if (!zipEntry.isDirectory()) {
                        byte[] buffer = new byte[4096];
                        fileOutputStream = new FileOutputStream(file);
                        bufferedOutputStream = new BufferedOutputStream(
                                fileOutputStream, 4096);

                        int count = 0;

                        while ((count = zipInputStream.read(buffer, 0, 4096)) != -1) {
                            bufferedOutputStream.write(buffer, 0, count);
                        }

                        bufferedOutputStream.flush();
                        if (fileOutputStream != null)  fileOutputStream.close();
                        bufferedOutputStream.close();
                    } else {
                        file.mkdirs();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "extract() : " + e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "extract() : " + e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing fileOutputStream", e);
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing bufferedOutputStream", e);
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing fileInputStream", e);
                }
            }
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing zipInputStream", e);
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." and symlinks, and accepts the target if
     * it equals dest or starts with dest plus a separator. The separator stops a sibling such as
     * "/r2/x" from passing as inside "/r".
     */
    private static boolean isInsideDirectory(String dest, File file) throws IOException {
        String base = new File(dest).getCanonicalPath();
        String target = file.getCanonicalPath();
        if (target.equals(base)) {
            return true;
        }
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Encrypts a whole file into encryptFilePath through encryptStream in 1 KB chunks and returns
     * the output File; exceptions are logged and rethrown. The cipher stream is closed first so
     * its final padded block is written before the file stream closes.
     */
    public static File encrypt(String sourceFilePath, String encryptFilePath, int securityLevel) throws Exception{
        InputStream fisencrypt = null;
        OutputStream fosencrypt = null;
        OutputStream newfosencryptnum = null;
        File sourcefile = new File(sourceFilePath);
        File encryptfile = new File(encryptFilePath);

        try {
           fisencrypt = new FileInputStream(sourcefile);
           fosencrypt = new FileOutputStream(encryptfile);
           newfosencryptnum = encryptStream(fosencrypt, securityLevel);
           byte[] buf = new byte[1024];
           int readCount = 0;

           while ((readCount = fisencrypt.read(buf, 0, buf.length)) != -1)
           {
              newfosencryptnum.write(buf, 0, readCount);
           }
        } catch (Exception e) {
              Log.d(TAG, e.toString());
              throw e;
        } finally {
              if (newfosencryptnum != null) {
                 newfosencryptnum.close();
              }
              if (fosencrypt != null) {
                 fosencrypt.close();
              }
              if (fisencrypt != null) {
                 fisencrypt.close();
              }
        }
        return encryptfile;
    }

    /**
     * Decrypts a file written by encrypt, which needs the same securityLevel and password, and
     * returns the output File. A missing or empty source produces no output, and an output file
     * that cannot be opened is only logged, so callers should check that the returned File exists.
     * Other exceptions are rethrown.
     */
    public static File decrypt(String encryptFilePath, String decryptFilePath, int securityLevel) throws FileNotFoundException, Exception{
        InputStream fisdecrypt = null;
        InputStream fisencrypt = null;
        OutputStream newfosdecrypt = null;
        File encryptfile = new File(encryptFilePath);
        File decryptfile = new File(decryptFilePath);

        try {
           if (encryptfile.length() > 0){
              fisencrypt = new FileInputStream(encryptfile);
              fisdecrypt = decryptStream(fisencrypt, securityLevel);

              OutputStream fosdecrypt = new FileOutputStream(decryptfile);
              newfosdecrypt = fosdecrypt;

              byte[] buf = new byte[1024];
              int readCount = 0;

              while ((readCount = fisdecrypt.read(buf, 0, buf.length)) != -1)
                 {
                    newfosdecrypt.write(buf, 0, readCount);
                 }
           }
        } catch (FileNotFoundException e) {
              Log.d(TAG, e.toString());
        }catch (Exception e) {
              Log.d(TAG, e.toString());
              throw e;
        } finally {
              if (newfosdecrypt != null)
              {
                newfosdecrypt.close();
              }
              if (fisdecrypt != null)
              {
                 fisdecrypt.close();
              }
              if (fisencrypt != null)
              {
                 fisencrypt.close();
              }
        }
        return decryptfile;
   }

    /**
     * Stores the password and creates the shared cipher with an initial SHA-256 based key. This
     * must run before any encryption or decryption call.
     */
    public static void streamCrypt(String pw) throws Exception{
        mSecurityPassword = pw;

        // Key is the first 16 bytes of the SHA-256 digest of the password
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(mSecurityPassword.getBytes("UTF-8"));
        byte[] passKey = new byte[16];
        System.arraycopy(digest.digest(), 0, passKey, 0, passKey.length);

        mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        mSecretKey = new SecretKeySpec(passKey, "AES");

    }
    /**
     * Derives the key used for levels other than 1: the first 16 bytes of SHA-256 over the UTF-8
     * password, giving an AES-128 key. Needs streamCrypt to have set the password.
     */
    public static SecretKeySpec generateSHA256SecretKey() throws Exception{
        SecretKeySpec secretKey;

        // Key is the first 16 bytes of the SHA-256 digest of the password
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(mSecurityPassword.getBytes("UTF-8"));
        byte[] passKey = new byte[16];
        System.arraycopy(digest.digest(), 0, passKey, 0, passKey.length);
        secretKey = new SecretKeySpec(passKey, "AES");

        return secretKey;
    }

    /**
     * Returns 16 bytes from SecureRandom for use as a PBKDF2 salt.
     */
    public static byte[] generateEncryptSalt() throws NoSuchAlgorithmException {
        // make a salt randomly
        SecureRandom sr = new SecureRandom();
        byte[] salt = new byte[16];
        sr.nextBytes(salt);

        return salt;
    }

    /**
     * Derives a 256-bit AES key with PBKDF2WithHmacSHA1 over the password and mSalt at 1000
     * iterations. mSalt must already hold this file's salt.
     */
    public static SecretKeySpec generatePBKDF2SecretKey() throws NoSuchAlgorithmException,
    InvalidKeySpecException, NoSuchPaddingException {
        SecretKeySpec secretKey;

        int iterationCount = 1000;
        int keyLength = 256;
        char[] chars = mSecurityPassword.toCharArray();

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec keySpec = new PBEKeySpec(chars, mSalt, iterationCount, keyLength);
        SecretKey key = keyFactory.generateSecret(keySpec);
        secretKey = new SecretKeySpec(key.getEncoded(), "AES");

        return secretKey;
    }
    /**
     * Writes the stream header and returns a stream that encrypts whatever is written to it. The
     * header is a random IV of one cipher block (16 bytes for AES), followed for securityLevel 1
     * by a 16-byte random salt. Other levels use the SHA-256 key and write no salt, and
     * decryptStream reads the same layout back.
     */
    public static OutputStream encryptStream(OutputStream out, int securityLevel) throws Exception{
        // Generate random IV
        byte[] initVector = new byte[mCipher.getBlockSize()];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(initVector);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(initVector);

        out.write(initVector);

        if(securityLevel == 1){
            // Security level 1 uses PBKDF2WithHmacSHA1 with a random salt
            mSalt = generateEncryptSalt();
            out.write(mSalt);

            mSecretKey = generatePBKDF2SecretKey();
            mCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, ivParameterSpec);
        }else {
             mSecretKey = generateSHA256SecretKey();
             mCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, ivParameterSpec);
        }

        return new CipherOutputStream(out, mCipher);
    }

    /**
     * Reads the IV and, for securityLevel 1, the 16-byte salt from the head of the stream,
     * re-derives the matching key and returns a stream that decrypts the rest. The level must
     * match the one used when encrypting, or the header is split in the wrong place.
     */
    public static InputStream decryptStream(InputStream in, int securityLevel) throws Exception{
        //  Retrieve IV data
        byte[] initVector = new byte[mCipher.getBlockSize()];
        in.read(initVector);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(initVector);

        if(securityLevel == 1){
            // Security level 1 uses PBKDF2WithHmacSHA1 with the stored salt
            mSalt = new byte[16];
            if(in.read(mSalt) < 0){
                Log.d(TAG, "decryptStream(): salt is empty");
            }

            mSecretKey = generatePBKDF2SecretKey();

            mCipher.init(Cipher.DECRYPT_MODE, mSecretKey, ivParameterSpec);

        }else{

            mSecretKey = generateSHA256SecretKey();
            mCipher.init(Cipher.DECRYPT_MODE, mSecretKey, ivParameterSpec);

        }
        return new CipherInputStream(in, mCipher);
    }


    /* Deletes the file or the whole directory tree at the given path */
    public static void delete(String path) {
        File rm_file = new File(path);
        if(rm_file.isDirectory()) {

            File[] childFileList = rm_file.listFiles();
            for(File childFile : childFileList) {
                if(childFile.isDirectory()) {
                    delete(childFile.getAbsolutePath());
                } else {
                    childFile.delete();
                }
            }
        }
        rm_file.delete();
    }

    /**
     * Joins the non-empty keys into a parenthesised comma list, so {"a", "", "b"} gives "(a,b)"; a
     * null array gives "".
     */
    public static String getWhereKey(String[] whereKeys){
        String WhereKey = "";
        if(whereKeys != null)
        {
            for(String key : whereKeys){
                if(!TextUtils.isEmpty(key)){
                    WhereKey += ",";
                    WhereKey += key;
                }
            }
            WhereKey += ")";
            // The comma added before the first key is cut off here, and the opening parenthesis
            // takes its place.
            WhereKey = "("+WhereKey.substring(1);
        }
        return WhereKey;
    }
    /**
     * Copies the list into an array in the same order.
     */
    public static String[] toStringArray(ArrayList<String> ListArray){
        String[] StringArray = new String[ListArray.size()];
        for(int i=0; i< StringArray.length; i++){
            StringArray[i] = ListArray.get(i);
        }
        return StringArray;
    }

    /**
     * Serialises the current row to JSON: integers as long, strings as they are, and blobs as
     * Base64 text. NULL and float columns are left out, so they are absent after a round trip
     * through fromJSON.
     */
    public static JSONObject toJSON(Cursor cursor) throws JSONException{
        String[] keyArray = cursor.getColumnNames();
        JSONObject jsonObj = new JSONObject();

        for(String column: keyArray){
            int index = cursor.getColumnIndex(column);
            if(index == -1){
                continue;
            }
            switch(cursor.getType(index))
            {
                case Cursor.FIELD_TYPE_NULL:
                case Cursor.FIELD_TYPE_FLOAT:
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    jsonObj.put(column, cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    jsonObj.put(column, cursor.getString(index));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    String BlobImage64 = Base64.encodeToString(cursor.getBlob(index), Base64.DEFAULT);
                    jsonObj.put(column, BlobImage64);
                    break;
                default:
                    Log.e(TAG,"No such column : " + column);
            }
        }
        return jsonObj;
    }

    /**
     * Rebuilds ContentValues from a JSON object, keeping Integer, String, Float, Boolean and Long
     * values. Any other value type, such as Double or a nested object, is logged and dropped.
     */
    public static ContentValues fromJSON(JSONObject jsonObject)
            throws JSONException {

        ContentValues cv = new ContentValues();
        for(Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof Integer) {
                cv.put(key, Integer.parseInt(value.toString()));
            } else if (value instanceof String) {
                cv.put(key, value.toString());
            } else if (value instanceof Float) {
                cv.put(key, ((Float)value).floatValue());
            } else if (value instanceof Boolean) {
                cv.put(key, ((Boolean)value).booleanValue());
            } else if (value instanceof Long) {
                cv.put(key, Long.parseLong(value.toString()));
            } else {
                Log.e(TAG,"fromJSON(): value Type is unknown");
            }
        }
        return cv;
    }

    /**
     * Reads the CscFeature message setting, defaulting to "on" when it is unset.
     */
    private static String getCscFreeMessage() {
        String config = CscFeature.getInstance().getString(
                "CscFeature_Message_ConfigFreeMessage", "on");
             Log.d(TAG, "getCscFreeMessage(), config = " + config);
        return config;
    }

    /**
     * Queries the supported features once and caches the result in sEMSupportFeature; a negative
     * result means unsupported. A query that itself returns -9 is repeated on the next call.
     */
    private static boolean getEMSupportedFeatures(Context context) {
        boolean bReturn = true;
        if(sEMSupportFeature == -9 ) {
            Log.d(TAG, "getEMSupportedFeatures(), check getSupportedFeatures()");
            sEMSupportFeature = EasySignUpManager.getSupportedFeatures(context, 1);
        }
        Log.d(TAG, "getEMSupportedFeatures(), sEMSupportFeature = " + sEMSupportFeature);
        if(sEMSupportFeature < 0 ) {
            bReturn = false;
        }
        return bReturn;
    }
    /**
     * Backup is supported only when the CscFeature setting is exactly "on" and the feature query
     * gives a non-negative value.
     */
    public static boolean getEnableSupportBackup(Context context) {
        boolean bIsSupport = false;
        if("on".equals(getCscFreeMessage())) {
            if(getEMSupportedFeatures(context)) {
                bIsSupport = true;
            }
        }else{
            bIsSupport = false;
        }

        Log.d(TAG,"getEnableSupportBackup() = " + bIsSupport);
        return bIsSupport;
    }

    /**
     * Deletes every row of the im table, or of the ft table together with its stored files; any
     * other type deletes nothing. In every case it then asks open group chats to end, marks
     * threads left without messages and refreshes all threads. Observers are notified only if rows
     * were removed.
     */
    public static int deleteAll(Context context, String type) {
        Log.d(TAG, "deleteAll(), type = " + type);
        int deleted = 0;
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        if("im".equals(type)){
            deleted = db.delete("im", null, null);
        }else if("ft".equals(type)){
            // Files are removed while their paths are still in the table, before the rows are
            // deleted.
            deleteDirectory(db, "ft", null, null);
            deleted = db.delete("ft", null, null);
        }

        requestAsyncEndChat(context);
        markAllImThreadtoDelete(context);
        MmsSmsDatabaseHelper.updateAllThreads(db, null, null);

        if (deleted > 0) {
            context.getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null, true, -1);
            MmsSmsProvider.handleReadChangedBroadcast(deleted, context, null);
        }

        return deleted;
    }

    /**
     * Mark im_thread to delete
     */
    private static int markAllImThreadtoDelete(Context context) {
        Log.d(TAG, "markAllImThreadtoDelete()");
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        // The subquery collects the thread ids still used by im or ft rows. Every IM thread
        // outside that set gets im_type 9, and the count of changed threads is returned.
        String threadIdWhere = " normal_thread_id NOT IN (select thread_id from "
            + "(SELECT _id, thread_id FROM im where thread_id NOT NULL "
            + "UNION SELECT _id, thread_id FROM ft where thread_id NOT NULL) "
            + "GROUP BY thread_id)";
        ContentValues values = new ContentValues(1);
        values.put("im_type", 9);

        int cnt = db.update("im_threads", values, threadIdWhere, null);
        return cnt;

    }

    /**
     * Deletes the thumbnail and stored file of each matching row. where is a single column name
     * compared with the first whereArg, and null selects all rows. Returns -1 when no rows match
     * and 0 otherwise. Thumbnails are deleted wherever they are, but main files only when their
     * path lies in the provider's ft files directory.
     */
    public static int deleteDirectory(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        Log.d(TAG, "deleteDirectory(), table = " + table);
        Cursor cursor =
            db.query(
                table,
                new String[] { "file_path", "thumbnail_path" },
                where == null ? null : "(" + where + "= ?)",
                whereArgs,
                null,
                null,
                null);

        if (cursor == null) {
            return -1;
        }
        try {
            if (cursor.getCount() == 0) {
                return -1;
            }

            while (cursor.moveToNext()) {
                // A failure on one row is logged and the loop moves on to the next row.
                try {
                    String thumnbnail_path = cursor.getString(1);
                    if (thumnbnail_path != null) {
                        File file = new File(thumnbnail_path);
                        if (file.delete()) {
                            Log.v(TAG, "deleteDirectory(), " + thumnbnail_path + " deleted.");
                        }
                    }
                    String file_path = cursor.getString(0);
                    if (file_path != null) {
                        if (file_path.contains("/data/data/com.android.providers.telephony/app_ft_files/")) {
                            File file = new File(file_path);
                            if (file.delete()) {
                                Log.v(TAG, "deleteDirectory(), " + file_path + " deleted.");
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                }
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Asks the chat service to end the sessions of threads with im_type 3
     */
    public static void requestAsyncEndChat(Context context) {
        Log.v(TAG,"requestAsyncEndChat()");
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        // Group threads with im_type 3 supply the session ids to end.
        Cursor cursor = db.query("im_threads", new String[] {
                "session_id" }, "im_type = 3", null, null,
                null, null);

        ArrayList<String> endChatList = new ArrayList<String>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    endChatList.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        Log.v(TAG, "requestAsyncEndChat(), endChatList = " + endChatList);

        // The service starts only when there is at least one session. The nanoTime value is sent
        // as the message id, and the request allows up to 10 retries.
        if (endChatList.size() != 0) {

            long msgId = System.nanoTime();
            String[] chatArray = endChatList
                    .toArray(new String[endChatList.size()]);
            Intent intent = new Intent(
                    "com.samsung.android.coreapps.chat.intent.ACTION_ASYNC_END_CHAT_REQUEST");
            intent.setComponent(new ComponentName(
                    "com.samsung.android.coreapps",
                    "com.samsung.android.coreapps.chat.transaction.FreeMessageService"));
            intent.putExtra("extra_msg_id", msgId);
            intent.putExtra("extra_request_close_type", 1);
            intent.putExtra("extra_async_end_chat_data", chatArray);
            intent.putExtra("extra_retry_count", 10);
            intent.putExtra("service_id", 1);
            context.startService(intent);
        }

    }

    /**
     * Close a group chat
     */
    public static int updateGroupChatType(Context context) {
        Log.v(TAG, "updateClosedGroupChat()");
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues(1);
        values.put("im_type", 2);
        // Every im_type 3 thread becomes im_type 2 in a single update, and the number of changed
        // rows is returned.
        int count = db.update("im_threads", values, "im_type = 3", null);

        Log.v(TAG, "affectedRows = " + count);

        return count;
    }

    /**
     * Always returns false.
     */
    public static boolean getEnableEasyShareOnly() {
        boolean isEnableEasyShareOnly = false;

        return isEnableEasyShareOnly;
    }

    /**
     * For each restored thread with im_type 2, finds its backup thread id by searching
     * mThreadIdByBackupThreadIdMap in reverse. If the backup has exactly message_count messages in
     * that thread with date_sent 0, the backup thread's date is copied onto the restored thread.
     * Returns how many threads were updated; getThreadIdBySessionId must have filled the map
     * during the same restore.
     */
    public static int updateSystemMessageThreads(SQLiteDatabase backupDb, SQLiteDatabase restoreDb) {
        Cursor threadCursor = null;
        Cursor imCursor = null;
        String[] projectionThread = new String[] {
                        "normal_thread_id", "message_count"
        };
        String selectionThread = "im_type = 2";
        String[] projection = new String[] {
                        "date"
        };
        String selection = "date_sent = 0 and thread_id = ";
        String[] projectionThreadTable = new String[] {
                        "date"
        };
        String selectionThreadTable = "normal_thread_id = ";
        int count = 0;
        try {
            threadCursor = restoreDb.query("im_threads",
                                            projectionThread, selectionThread, null, null,
                                            null, null);
            if(threadCursor != null){
                while(threadCursor.moveToNext()){
                    long normal_thread_id = -1;
                    int message_count = threadCursor.getInt(1);
                    // Comparing the boxed Long with the int unboxes it, so values match
                    // numerically. With no match, normal_thread_id stays -1 and both backup
                    // queries below use -1 as the thread id.
                    for(Long backupThreadId:mThreadIdByBackupThreadIdMap.keySet()){
                        if(mThreadIdByBackupThreadIdMap.get(backupThreadId) == threadCursor.getInt(0)){
                            normal_thread_id = backupThreadId;
                            break;
                        }
                    }
                    try {
                        imCursor = backupDb.query("im",
                                        projection, selection + normal_thread_id, null, null,
                                        null, "date ASC");
                        // Only threads whose messages are all system messages are updated
                        if (imCursor == null || message_count != imCursor.getCount()) {
                            // The finally block still closes the cursor before continue moves on
                            // to the next thread.
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (imCursor != null) {
                            imCursor.close();
                        }
                    }

                    try {
                        imCursor = backupDb.query("im_threads",
                                        projectionThreadTable, selectionThreadTable + normal_thread_id, null, null,
                                        null, null);
                        // Only a single matching backup thread row supplies the date.
                        if (imCursor != null && imCursor.getCount() == 1) {
                            if(imCursor.moveToFirst()){
                                ContentValues values = new ContentValues(1);
                                values.put("date", imCursor.getLong(0));
                                restoreDb.update("im_threads", values, "normal_thread_id = " + threadCursor.getInt(0), null);
                                count++;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (imCursor != null) {
                            imCursor.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (threadCursor != null) {
                threadCursor.close();
            }
        }
        return count;
    }

}
