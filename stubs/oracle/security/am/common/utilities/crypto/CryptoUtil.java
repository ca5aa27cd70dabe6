package oracle.security.am.common.utilities.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Stand-in for the host's crypto helper: SHA-1 digest in Base64.
 */
public class CryptoUtil {

    public static String sha1DigestB64(byte[] data) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
    }
}
