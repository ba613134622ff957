/*
 * Computes a file's MD5 by reading it through a DigestInputStream, which digests every chunk read.
 */
package com.zenravio.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * MD5 of the file's bytes as 32 lower-case hex digits, or null when reading fails after the
     * file was opened.
     */
    public static String getMd5ByFile(File file) throws FileNotFoundException {
        // Opened outside the try, so a missing file throws FileNotFoundException rather than
        // returning null.
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestInputStream din = new DigestInputStream(in, md);
            byte[] buf = new byte[8192];
            // Reads only to drive the digest; buf's contents are discarded.
            while (din.read(buf) != -1) {
            }
            // Signum 1 makes the digest non-negative; %032x restores the leading zeros BigInteger
            // drops.
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
