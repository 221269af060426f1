// Stand-in for the Cafe Bazaar app on the device: a billing service is not rebuilt. It installs the package
// com.farsitel.bazaar with a launcher activity and its in-app billing service on the Robolectric device, and
// plays Bazaar's payment screen. Paying needs Bazaar's own servers, so its ledger is empty (it answers
// unpaid) and its payment screen answers "cancelled" as soon as it is shown. Only a test's own call may add a
// purchase to the ledger or have the payment screen answer with purchase data.
package bazaarstandin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import billing.BazaarPackageFinder;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public final class BazaarStandIn {
  public static final String PACKAGE = "com.farsitel.bazaar";
  static final List<String[]> ledger = new ArrayList<>();
  static Intent paidAnswer;
  private static ShadowActivity.IntentSenderRequest shown;

  private BazaarStandIn() {}

  /** Installs Bazaar on the device: the package, its launcher activity and its bound billing service. */
  public static void install(Application app) {
    ledger.clear();
    paidAnswer = null;
    Intent bind = installPackage(app, PACKAGE, 2400000, null, true);
    ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".launcher.MainActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
    main.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new BillingService(app));
  }

  /**
   * Installs a package of that name and version, signed with the given certificates (none when null), with
   * a resolvable billing service when asked; gives the service's bind intent.
   */
  public static Intent installPackage(Application app, String name, long version, SigningInfo signers, boolean service) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.setLongVersionCode(version);
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    info.signingInfo = signers;
    shadowOf(app.getPackageManager()).installPackage(info);
    Intent bind = BazaarPackageFinder.INSTANCE.buildBindIntent(name);
    if (service) {
      shadowOf(app.getPackageManager()).addServiceIfNotPresent(bind.getComponent());
      shadowOf(app.getPackageManager()).addIntentFilterForService(bind.getComponent(), new IntentFilter(bind.getAction()));
    }
    return bind;
  }

  /** A test's own call: the ledger reports this purchase from now on. */
  public static void addPurchase(String json, String signature) {
    ledger.add(new String[] {json, signature});
  }

  /** A test's own call: the payment screen answers "paid" with this purchase data and signature. */
  public static void answerPaid(String json, String signature) {
    paidAnswer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
        .putExtra("INAPP_DATA_SIGNATURE", signature);
  }

  /**
   * Plays the system for the app's activity: when it has started Bazaar's payment screen for a result, the
   * screen is shown and its answer goes back to the activity. True when a screen was shown.
   */
  public static boolean showPaymentScreen(Activity app) {
    ShadowActivity shadow = shadowOf(app);
    ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
    if (request == null || request == shown) return false;
    shown = request;
    Intent intent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
    ShadowActivity answer = shadowOf(screen.get());
    shadow.callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultIntent());
    screen.destroy();
    return true;
  }

  /** Bazaar's payment screen: it answers as soon as it is shown. */
  public static final class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (paidAnswer == null) setResult(RESULT_CANCELED);
      else setResult(RESULT_OK, paidAnswer);
      finish();
    }
  }
}
