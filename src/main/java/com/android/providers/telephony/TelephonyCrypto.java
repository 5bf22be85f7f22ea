/*
 * Checks whether a file carries a SHA256withRSA signature made with an RSA public key embedded as
 * a hex string in X.509 encoding. verifySignature reads the data and signature files whole through
 * readBytes, decodes the key with commons-codec Hex, builds it with KeyFactory and runs a
 * Signature verification. A missing or unreadable file, a hex decode error or a
 * GeneralSecurityException gives false rather than an exception.
 */
package com.android.providers.telephony;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class TelephonyCrypto {

    private static final String TAG = "TelephonyCrypto";

    /**
     * Verify an RSA signature using SHA256 hash
     *
     * @param fileName The file to verify
     * @param sigFileName The signature to verify the file with
     * @return true if the file signature matches, else false.
     */
    public static boolean verifySignature(String fileName, String sigFileName) {
        // The initial true is never returned on its own: each path either returns false early or
        // overwrites this value.
        boolean result = true;
        // File to Signature pair
        byte[] data = readBytes(fileName);
        byte[] sig = readBytes(sigFileName);

        // If either file is missing or unreadable, no verification is attempted.
        if (data == null || sig == null) {
            return false;
        }

        // Public key used to verify the signed files.
        final byte[] publicKeyBytes;
        try {
            // X509EncodedKeySpec expects the decoded bytes to be DER. Hex.decode throws
            // DecoderException for an odd length or a non-hex character.
            publicKeyBytes = new Hex().decode(
                    "30820120300d06092a864886f70d01010105000382010d00308201080282010100c5097f9bfd0340df794bc469007c5dcf40fe79fc01b6abd0b1307ce2fc2f22e0f1644bf6a5df297ff89aa9e7655dc132369aa6197227e782389417e1a84589a5d773f734a0cf6e79884a17f4aa021fba8c184ae6421fb825c9092802284416a87757d060b27351c827702ff6188052a67f9ad8e6e3c5882cb4b7fdad974b8047d13e421d31f41d2562b082dba5b15ed07e232f8af7485b09cf7ad064bb908e6c2574277798e37d995023edb5522f887b70ab89309f1ece82d65a1e53e3e8b9d36a797a03cd2e69dbcb49c6b895dda3966f9ae10ff414dca6bf4bb7dc0dbc2c8aa60470dd3f30b740e40327c1a278145eff406d07d8de1540e342c0f63705d80d020103"
                    .getBytes());
        } catch (DecoderException e) {
            Log.e(TAG, "Exception encountered decoding hex: " + e.getMessage());
            return false;
        }

        try {
            // Create a public key
            final X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            final KeyFactory keyFact = KeyFactory.getInstance("RSA");
            final PublicKey publicKey = keyFact.generatePublic(pubKeySpec);

            // Verify the signature of the file
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(data);
            // verify returns false for a signature that does not match. A malformed signature
            // instead throws SignatureException, a GeneralSecurityException, which the catch below
            // turns into false.
            result = signature.verify(sig);
            Log.i(TAG, "verifySignature: match=" + result);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Exception encountered verifying signature: " + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Returns the file's bytes in a buffer sized from File.length(). It returns null when the file
     * does not exist or when opening or reading throws IOException. The stream is closed on every
     * path, and a failure to close is ignored.
     */
    private static byte[] readBytes(String file) {
        File f = new File(file);
        if (!f.exists()) {
            Log.i(TAG, "file not found: " + file);
            return null;
        }
        byte[] buffer = new byte[(int) f.length()];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            fis.read(buffer);
        } catch (IOException e) {
            Log.e(TAG, "Exception encountered reading '" + file + "': " + e.getMessage());
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // not much to do
            }
        }

        return buffer;
    }

}
