package verification;

import android.util.Base64;

import config.SecurityCheck;

import entity.PurchaseInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Bazaar's purchases: a purchase's signature is SHA1withRSA over its JSON, in Base64, made with the
 * key that the security check holds (Base64 X.509).
 */
public final class Verifier {
    /** The purchase, when its signature verifies; null when it doesn't or can't be checked. */
    public final PurchaseInfo verifiedPurchase(SecurityCheck check, String json, String signature) {
        try {
            byte[] key = Base64.decode(((SecurityCheck.Enable) check).getRsaPublicKey(), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            return new PurchaseInfo(json, signature);
        } catch (Exception e) {
            return null;
        }
    }
}
