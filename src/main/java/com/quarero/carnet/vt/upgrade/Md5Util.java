/*
 * Streams a file through MessageDigest in 8 KB blocks and hex-encodes the digest, returning "" for
 * a null, missing or non-regular file and for any read error.
 */
package com.quarero.carnet.vt.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /** The file's MD5 as 32 lower-case hex digits, or "" when it can't be read. */
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop; a non-empty buffer never
            // returns 0.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // "%02x" pads each byte to two digits and prints negatives as unsigned. Example:
                // 0x0a gives "0a", and -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
