/*
 * Computes uppercase hex SHA-256 digests of strings and checks whether a string has the shape of
 * such a digest.
 */
package com.mivaren.util;

import com.mivaren.context.Diag;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {

    private static final String TAG = "Digest";

    public static String Sha256(String data)
    {
        MessageDigest digest = null;
        try {
            digest=MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Diag.e(TAG, "No SHA 256 wtf");
        }
        digest.reset();
        byte[] sha =digest.digest(data.getBytes());
        // Pads to two hex digits per byte, which is 64 for SHA-256, because BigInteger drops
        // leading zero bytes.
        return String.format("%0" + (sha.length*2) + "X", new BigInteger(1, sha)).toUpperCase();
    }

    public static boolean ValidSha256(String sha)
    {
        if (sha.length() != 64) { return false; }
        // The hex check ignores case, so lowercase digests also pass.
        if (!sha.matches("[0-9a-fA-F]+")) { return false; }
        return true;
    }
}
