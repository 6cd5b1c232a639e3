/*
 * Checks an RSA signature over the SHA-256 of the given bytes, with the signature given as
 * standard base64 text; the answer is a plain yes or no.
 */
package dalvonix.launcher.util;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/** Проверка подписи SHA256withRSA; подпись — base64-текст. */
public final class Signatures {
    private Signatures() {}

    /** Any failure, including bad base64, counts as an invalid signature. */
    public static boolean verify(PublicKey key, byte[] data, String signature) {
        try {
            // A fresh Signature per call, since the object keeps state from initVerify through
            // update to verify.
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
