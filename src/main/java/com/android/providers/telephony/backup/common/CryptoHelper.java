/*
 * Encrypts and decrypts whole files with AES in CBC mode, with a short plain header in front of
 * the ciphertext. initCrypto must run first: it stores the password and level and creates the
 * single Cipher that each later encrypt or decrypt call re-initializes. encrypt and decrypt copy
 * bytes through a cipher stream built by encryptStream or decryptStream. Those methods write or
 * read the header and derive the key through generateSecretKey. Level 1 derives the key with
 * PBKDF2 and a random per-file salt; every other level hashes the password with SHA-256.
 */
package com.android.providers.telephony.backup.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    private static final String TAG = "TP/CryptoHelper";

    private String mSecurityPassword;
    private int mSecurityLevel;
    /**
     * Salt of the file being processed, set during stream setup; generatePBKDF2SecretKey reads it,
     * so it must be set before the key is derived.
     */
    private byte[] mSalt;
    private SecretKeySpec mSecretKey;
    /**
     * Null until initCrypto runs, so calling encrypt or decrypt first throws a
     * NullPointerException when the stream is set up.
     */
    private Cipher mCipher;

    public void initCrypto(String pwd, int level)
            throws NoSuchPaddingException, NoSuchAlgorithmException {
        mSecurityPassword = pwd;
        mSecurityLevel = level;

        // PKCS5 padding accepts plaintext of any length and rounds the ciphertext up to the next
        // multiple of 16 bytes; for example, 1000 bytes become 1008 and 1024 bytes become 1040.
        mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public File encrypt(String srcFile, String destFile) throws Exception {
        File sourceFile = new File(srcFile);
        File targetFile = new File(destFile);

        // Resources close in reverse order, so the cipher stream closes first and writes the final
        // padded block before the file is closed; any read or write exception reaches the caller.
        try (InputStream fis = new FileInputStream(sourceFile);
            OutputStream fos = new FileOutputStream(targetFile);
            OutputStream out = encryptStream(fos)) {
            byte[] buf = new byte[1024];
            int count;
            while ((count = fis.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, count);
            }
        }

        return targetFile;
    }

    public File decrypt(String srcFile, String destFile) throws Exception {
        File sourceFile = new File(srcFile);
        File targetFile = new File(destFile);
        // decryptStream consumes the header before the loop runs, so the loop sees only plaintext;
        // the padding is stripped when the cipher stream reaches end of input.
        try (InputStream fis = new FileInputStream(sourceFile);
             InputStream in = decryptStream(fis);
             OutputStream fos = new FileOutputStream(targetFile)) {
            byte[] buf = new byte[1024];
            int count;
            while ((count = in.read(buf, 0, buf.length)) != -1) {
                fos.write(buf, 0, count);
            }
        }
        return targetFile;
    }

    private OutputStream encryptStream(OutputStream outputStream)
            throws Exception {
        // A fresh random IV, one cipher block long (16 bytes for AES), is written unencrypted as
        // the first bytes of the file so that decryptStream can read it back.
        byte[] iv = new byte[mCipher.getBlockSize()];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        outputStream.write(iv);

        // At level 1 the 16-byte salt follows the IV, giving a 32-byte header instead of 16.
        if (mSecurityLevel == 1) {
            mSalt = generateEncryptSalt();
            outputStream.write(mSalt);
        }
        // Comes after the salt step because the level 1 key derivation needs mSalt.
        mSecretKey = generateSecretKey();

        mCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, ivSpec);
        return new CipherOutputStream(outputStream, mCipher);
    }

    private InputStream decryptStream(InputStream inputStream)
            throws Exception {
        // Reads the header in the order encryptStream wrote it: the IV, then the salt at level 1.
        // The level passed to initCrypto must match the one used for encryption, or the salt bytes
        // are read as ciphertext.
        byte[] iv = new byte[mCipher.getBlockSize()];
        int count = inputStream.read(iv);
        // A negative count means end of stream; it is only logged, and setup continues.
        if (count < 0) {
            Log.d(TAG, "decryptStream(): iv is empty");
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        if (mSecurityLevel == 1) {
            mSalt = new byte[16];
            count = inputStream.read(mSalt);
            if (count < 0) {
                Log.d(TAG, "decryptStream(): salt is empty");
            }
        }
        mSecretKey = generateSecretKey();

        mCipher.init(Cipher.DECRYPT_MODE, mSecretKey, ivSpec);
        return new CipherInputStream(inputStream, mCipher);
    }

    private byte[] generateEncryptSalt() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);

        return bytes;
    }

    private SecretKeySpec generateSecretKey() throws Exception {
        if (mSecurityLevel == 1) {
            return generatePBKDF2SecretKey();
        }
        return generateSHA256SecretKey();
    }

    /**
     * Keeps the first 16 of the 32 SHA-256 bytes of the UTF-8 password, which gives an AES-128
     * key; a given password always yields the same key.
     */
    private SecretKeySpec generateSHA256SecretKey() throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(mSecurityPassword.getBytes("UTF-8"));
        byte[] key = messageDigest.digest();

        byte[] aesKey = new byte[16];
        System.arraycopy(key, 0, aesKey, 0, aesKey.length);

        return new SecretKeySpec(aesKey, "AES");
    }

    private SecretKeySpec generatePBKDF2SecretKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] pwd = mSecurityPassword.toCharArray();
        // Runs 1000 iterations of HMAC-SHA1 over the password and salt and asks for 256 bits,
        // which gives a 32-byte AES-256 key; the same password with a different salt gives a
        // different key.
        SecretKeyFactory factory = SecretKeyFactory.getInstance(
                "PBKDF2WithHmacSHA1");
        PBEKeySpec pbKeySpec = new PBEKeySpec(pwd,
                mSalt,  1000,
                256);
        SecretKey secretKey = factory.generateSecret(pbKeySpec);

        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }
}
