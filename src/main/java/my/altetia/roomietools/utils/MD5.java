/*
 * Checks a downloaded file against an expected MD5 hex string. calculateMD5 streams the file
 * through the digest in 8 KB chunks and returns 32 lowercase hex digits. checkMD5 treats any
 * missing input or unreadable file as a mismatch.
 */
package my.altetia.roomietools.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
  public static boolean checkMD5(final String updateMd5, final File updateFile) {
    if (TextUtils.isEmpty(updateMd5) || updateFile == null) {
      return false;
    }

    final String calculatedDigest = calculateMD5(updateFile);
    if (calculatedDigest == null) {
      return false;
    }
    // The comparison ignores case, so an expected value in uppercase hex still matches the
    // lowercase output.
    return calculatedDigest.equalsIgnoreCase(updateMd5);
  }

  public static String calculateMD5(final File updateFile) {
    final MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (final NoSuchAlgorithmException e) {
      return null;
    }

    final InputStream is;
    try {
      is = new FileInputStream(updateFile);
    } catch (final FileNotFoundException e) {
      return null;
    }

    final byte[] buffer = new byte[8192];
    int read;
    try { 
      while ((read = is.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }

      final byte[] md5sum = digest.digest();
      final BigInteger bigInt = new BigInteger(1, md5sum);
      // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a yields only 31
      // hex characters. The %32s format then left-pads it with a space, which is replaced by '0'.
      return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
    } catch (final IOException e) {
      // A read error partway through the file is thrown unchecked, while a missing file returns
      // null above.
      throw new RuntimeException("Unable to process file for MD5", e);
    } finally {
      try {
        is.close();
      } catch (final IOException ignored) { }
    }
  }
}
