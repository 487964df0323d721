/*
 * Hashes the file this class was loaded from with MD5 and compares the lowercase hex result to a
 * checksum given at startup. init must run before getInstance, which otherwise throws. validate
 * throws InvalidLibraryException on a mismatch.
 */
package si.quasara.wightscale.validation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LibraryChecksumValidator {

    private String expectedChecksum;
    private static LibraryChecksumValidator instance;

    public static void init(String expectedChecksum) {
        instance = new LibraryChecksumValidator(expectedChecksum);
    }

    public static LibraryChecksumValidator getInstance() {
        if (instance == null) {
            throw new RuntimeException("Validator not initialized");
        }
        return instance;
    }

    private LibraryChecksumValidator(String expectedChecksum) {
        this.expectedChecksum = expectedChecksum;
    }

    public void validate() {
        // The comparison is exact and case-sensitive, so the expected value must be lowercase hex;
        // a null expected value throws NullPointerException.
        if (!this.expectedChecksum.equals(calculateChecksum())) {
            throw new InvalidLibraryException("Invalid library! Contact support.");
        }
    }

    public String calculateChecksum() {
        return getMD5SumHex(getJarFile());
    }

    private File getJarFile() {
        try {
            return new File(LibraryChecksumValidator.class
                .getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getMD5SumHex(File file) {
        return getCheckSumHex(file, "MD5");
    }

    private static String getCheckSumHex(File file, String algorithm) {
        // Checked exceptions from the digest or from reading the file are rethrown as
        // RuntimeException; the finally block closes the stream even when reading fails.
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                byte[] buf = new byte[8096];
                int len;
                while ((len = in.read(buf)) >= 0) {
                    digest.update(buf, 0, len);
                }
            } finally {
                in.close();
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toHex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte b : value) {
            // Adding 0x100 forces three hex digits and substring drops the leading 1, which leaves
            // two zero-padded digits: byte 0x0A gives 266, then "10a", then "0a"; byte -1 gives
            // 511, then "1ff", then "ff".
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }
}
