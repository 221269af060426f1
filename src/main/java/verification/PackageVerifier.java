/*
 * Picks the expected key by package name: the TV package gets its own key and any other name gets
 * the main one. It then reads the package's signing certificates from the package manager. Each
 * certificate is parsed as X.509, and its public key's encoded bytes are turned into lowercase hex
 * and compared with the expected string. One mismatch, no certificates, or any exception, such as
 * a package that isn't installed, gives false.
 */
package verification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Locale;

/**
 * Tells whether an installed package is Cafe Bazaar itself: every certificate it is signed with must
 * carry Bazaar's own public key for that package (the published keys below, X.509 DER in hex).
 */
public final class PackageVerifier {
    public static final PackageVerifier INSTANCE = new PackageVerifier();

    private static final String BAZAAR_KEY =
            "30820120300d06092a864886f70d01010105000382010d003082010802820101"
            + "00de9907766bf99330ee5801574a685aeb97428cbffb3fcfca1a7c9273de41ae"
            + "f4fb982fa260195360043958890b8ceb516f4849f56156f511c08f0f759e2fd2"
            + "7ccc52e546dd1413c5588b3b1870987ff5707349111111442784be67c6a2b12e"
            + "83cef42a72edc0fd59df167375ebc4d791740b203b67104441c0fe3cb54fdf7f"
            + "989236c89eac775b71a4420c95d9dc3a6d6c6d2b22699853a21f0121087b1dd1"
            + "b818839a7246fc0b2602dfde4cf473876a05fffa3529c9a0a0b1b20e1f846453"
            + "e158d7e5e5c7997f8185331a26f0bc27fd7217f395d250121a103369c2c34a83"
            + "0068fd8a5d660b73f00d90446402bfc2b2ac2c399e6c81098a35495f91f70b4c"
            + "f3020103";
    private static final String BAZAAR_TV_KEY =
            "30820122300d06092a864886f70d01010105000382010f003082010a02820101"
            + "00a18f7898727f09e716949c595a8250a3973825168a4db1e9ad135b93220333"
            + "01409ae527f09d601f5e925eb7fa5feb8ee42e883660a373fdd47a573576a595"
            + "0b6e4d60c9f8dcf81fbcae56258bc2219184cef76637c630591c309426e43610"
            + "4fcd66fefce3ef6eab5eb709d34110dc5dc6796b28e41872390d5d177ae39240"
            + "d883da07e26ef08434607fdf5b18881ccf5c53984beb7b5cdf58f67aa0895d53"
            + "3a2c0e8ede47e5ada95de046fd87a4b054f0ba6e89ac86c9d1f875722cca9363"
            + "6c802e65cabbd743c3035d3fbf1a8adb4bb4f24cac5db42cbfd2675e83863249"
            + "89ed2941410a5bb26b694719f67ff8bd1e2f2811beed713b423324edb9341f8e"
            + "650203010001";

    private PackageVerifier() {
    }

    @SuppressWarnings("deprecation")
    public final boolean isVerified(Context context, String packageName) {
        // Any name other than the TV package is checked against BAZAAR_KEY, not only the main
        // package's name.
        String expected = packageName.equals("com.farsitel.bazaar.tv") ? BAZAAR_TV_KEY : BAZAAR_KEY;
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] signatures;
            // From Android P the signers come from signingInfo. Earlier releases use the
            // deprecated GET_SIGNATURES field, hence the suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                // A missing signingInfo counts as unsigned.
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            // Without this check an empty array would skip the loop and return true.
            if (signatures == null || signatures.length == 0) {
                return false;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures) {
                byte[] key = factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()))
                        .getPublicKey().getEncoded();
                StringBuilder hex = new StringBuilder();
                for (byte value : key) {
                    // Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes
                    // ff, not ffffffff. Locale.ROOT keeps the digits ASCII.
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                // Every signer must match, so one foreign certificate rejects the package.
                if (!expected.equals(hex.toString())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // NameNotFoundException for a missing package and CertificateException for bad bytes
            // both end here.
            return false;
        }
    }
}
