/*
 * Robolectric tests for BazaarPackageFinder's choice of package. Each test installs Bazaar
 * packages into the test application's package manager with a chosen version, signer and whether a
 * billing service resolves. It then checks the preferred package after each install. The signers
 * are certificates built here in DER holding the exact key PackageVerifier expects, read from its
 * private fields by reflection. So verification passes or fails only on which key was used.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import bazaarstandin.BazaarStandIn;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import verification.PackageVerifier;

@RunWith(RobolectricTestRunner.class)
public class BazaarPackageFinderTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Encodes one DER element: the tag, a definite length, then the concatenated parts. Lengths up
   * to 127 take one byte, up to 255 take 0x81 and one byte, and larger ones take 0x82 and two
   * bytes. Example: a 300-byte body gets 0x82 0x01 0x2c.
   */
  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] part : parts) body.writeBytes(part);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int length = body.size();
    if (length > 255) out.writeBytes(new byte[] {(byte) 0x82, (byte) (length >> 8), (byte) length});
    else if (length > 127) out.writeBytes(new byte[] {(byte) 0x81, (byte) length});
    else out.write(length);
    out.writeBytes(body.toByteArray());
    return out.toByteArray();
  }

  /** A certificate carrying Bazaar's published public key for that package; its signature is zeros. */
  private static byte[] certificate(String keyField) throws Exception {
    java.lang.reflect.Field field = PackageVerifier.class.getDeclaredField(keyField);
    field.setAccessible(true);
    // Reading the constant keeps the test tied to the verifier's expected key. The hex begins with
    // 30, so BigInteger returns those bytes without an added sign byte.
    byte[] key = new BigInteger((String) field.get(null), 16).toByteArray();
    byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b}), der(0x05));
    byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 4, 3}), der(0x0c, "Bazaar".getBytes()))));
    byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes()), der(0x17, "350101000000Z".getBytes()));
    // The key bytes are already a complete encoded element, so they go in unwrapped. The same name
    // serves as both issuer and subject.
    byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, new byte[] {1}), algorithm, name, validity, name, key);
    // PackageVerifier reads only the public key, so the zero signature doesn't affect the result.
    return der(0x30, tbs, algorithm, der(0x03, new byte[33]));
  }

  private void install(String name, long version, String keyField, boolean service) throws Exception {
    SigningInfo signers = null;
    // A null keyField installs the package with no signers, which the verifier rejects.
    if (keyField != null) {
      signers = Shadow.newInstanceOf(SigningInfo.class);
      shadowOf(signers).setSignatures(new Signature[] {new Signature(certificate(keyField))});
    }
    BazaarStandIn.installPackage(app, name, version, signers, service);
  }

  private BazaarPackage preferred() {
    return BazaarPackageFinder.INSTANCE.findPreferredPackage(app);
  }

  @Test
  public void theFirstVerifiedPackageWithABillingServiceIsPreferred() throws Exception {
    // With nothing installed, the finder still answers the plain package with version 0.
    assertEquals(new BazaarPackage("com.farsitel.bazaar", 0), preferred());
    install("com.farsitel.bazaar.tv", 3000000, "BAZAAR_TV_KEY", true);
    assertEquals(new BazaarPackage("com.farsitel.bazaar.tv", 3000000), preferred());
    install("com.farsitel.bazaar", 1200, "BAZAAR_KEY", true);
    // Once both qualify, the plain package is preferred over the TV one despite its far lower
    // version.
    assertEquals(new BazaarPackage("com.farsitel.bazaar", 1200), preferred());
  }

  @Test
  public void oldTvBuildsAndUnverifiedPackagesAreSkipped() throws Exception {
    // Version 2999999, one below the 3000000 accepted in the first test, is skipped.
    install("com.farsitel.bazaar.tv", 2999999, "BAZAAR_TV_KEY", true);
    assertEquals(new BazaarPackage("com.farsitel.bazaar", 0), preferred());
    install("com.farsitel.bazaar", 1200, null, true);
    assertEquals(new BazaarPackage("com.farsitel.bazaar", 0), preferred());
    // Signed with the TV key, the plain package fails verification, because its expected key is
    // the main one.
    install("com.farsitel.bazaar", 1200, "BAZAAR_TV_KEY", true);
    assertEquals(new BazaarPackage("com.farsitel.bazaar", 0), preferred());
  }

  @Test
  public void withoutAResolvableServiceTheFirstValidPackageIsTaken() throws Exception {
    // With no billing service resolving, the first valid package is still chosen. 3000001 is above
    // the TV version accepted earlier.
    install("com.farsitel.bazaar.tv", 3000001, "BAZAAR_TV_KEY", false);
    assertEquals(new BazaarPackage("com.farsitel.bazaar.tv", 3000001), preferred());
    // When the plain package is valid as well, it again takes precedence over the TV package.
    install("com.farsitel.bazaar", 1200, "BAZAAR_KEY", false);
    assertEquals(new BazaarPackage("com.farsitel.bazaar", 1200), preferred());
  }
}
