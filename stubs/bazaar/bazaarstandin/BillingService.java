// Stand-in for Cafe Bazaar's in-app billing service (protocol version 3), the binder its bind intent gives.
// It supports "subs" and "inapp", lists the products of catalog.json beside it, reports the purchases of
// its ledger (empty unless a test adds one) and gives a buy intent that opens its payment screen.
package bazaarstandin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.android.vending.billing.IInAppBillingService;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

final class BillingService extends IInAppBillingService.Stub {
  private final Context context;

  BillingService(Context context) {
    this.context = context;
  }

  private static boolean known(int apiVersion, String type) {
    return apiVersion >= 3 && ("subs".equals(type) || "inapp".equals(type));
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return known(apiVersion, type) ? 0 : 3;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    Bundle reply = new Bundle();
    ArrayList<String> details = new ArrayList<>();
    try {
      JSONArray catalog = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/bazaar/catalog.json")), "UTF-8"));
      ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
      for (int index = 0; index < catalog.length(); index++) {
        JSONObject item = catalog.getJSONObject(index);
        if (ids != null && ids.contains(item.getString("productId"))) details.add(item.put("type", type).toString());
      }
    } catch (Exception e) {
      reply.putInt("RESPONSE_CODE", 6);
      return reply;
    }
    reply.putInt("RESPONSE_CODE", known(apiVersion, type) ? 0 : 3);
    reply.putStringArrayList("DETAILS_LIST", details);
    return reply;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Intent screen = new Intent(context, BazaarStandIn.PaymentActivity.class)
        .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
    Bundle reply = new Bundle();
    reply.putInt("RESPONSE_CODE", known(apiVersion, type) ? 0 : 3);
    reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    return reply;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> items = new ArrayList<>();
    ArrayList<String> data = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    // The real billing service returns only purchases of the requested type, while this stub
    // returns every ledger entry for any type and ignores continuationToken.
    for (String[] purchase : BazaarStandIn.ledger) {
      try {
        items.add(new JSONObject(purchase[0]).getString("productId"));
      } catch (Exception e) {
        items.add("");
      }
      data.add(purchase[0]);
      signatures.add(purchase[1]);
    }
    Bundle reply = new Bundle();
    reply.putInt("RESPONSE_CODE", known(apiVersion, type) ? 0 : 3);
    reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
    reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return reply;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    // The real service consumes only the purchase with this exact token, while here any ledger
    // entry whose JSON contains the token as a quoted string is removed.
    return BazaarStandIn.ledger.removeIf(purchase -> purchase[0].contains("\"" + purchaseToken + "\"")) ? 0 : 8;
  }
}
