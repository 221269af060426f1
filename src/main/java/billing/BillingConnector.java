/*
 * Holds one binding to Bazaar's billing service and turns its lifecycle into tracker state and the
 * caller's connection blocks. prepare must run before connect, since connect and the service
 * callbacks read the context, intent, blocks and executor it stores. When a binder arrives,
 * subscription support is checked on the background executor. The outcome is posted back to the
 * main handler before the tracker changes. deliverPurchase stands apart from the binding: it turns
 * a payment-screen result into one of the purchase blocks, using the shared verifier.
 */
package billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import callback.ConnectionCallback;
import callback.PurchaseCallback;

import com.android.vending.billing.IInAppBillingService;

import config.SecurityCheck;

import entity.PurchaseInfo;

import java.util.concurrent.ExecutorService;

import tracking.Tracker;

import verification.Verifier;

/**
 * The app's connection to Bazaar: binds its billing service, checks it before calling it connected, and
 * reads back what Bazaar's payment screen answers. It is the handle that createConnection returns. Its
 * state changes and every callback block happen on the main thread; the service is called off it.
 */
public final class BillingConnector implements ServiceConnection, BillingStateHolder {
    private final Tracker tracker;
    private final Verifier verifier;
    /**
     * Results of the background check come back through this handler, so tracker updates and
     * blocks run on the main thread like the other service callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private Intent intent;
    private boolean subscriptions;
    private ConnectionCallback blocks;
    private ExecutorService background;
    /**
     * True from a successful bindService until the next disconnect. It guards unbindService and
     * lets a check that finishes after teardown be dropped.
     */
    private boolean bound;

    public BillingConnector(Tracker tracker, Verifier verifier) {
        this.tracker = tracker;
        this.verifier = verifier;
    }

    /**
     * What connect() binds, whether subscriptions must be supported, who hears of it, and the orchestrator's
     * background thread that checks the service.
     */
    final void prepare(Context context, Intent intent, boolean subscriptions, ConnectionCallback blocks,
            ExecutorService background) {
        this.context = context;
        this.intent = intent;
        this.subscriptions = subscriptions;
        this.blocks = blocks;
        this.background = background;
    }

    @Override
    public ConnectionState getState() {
        return this.tracker.getState();
    }

    @Override
    public void connect() {
        try {
            // BIND_AUTO_CREATE starts the service if it isn't running. A RuntimeException counts
            // as a refused binding, so both failures reach fail below.
            this.bound = this.context.bindService(this.intent, this, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            this.bound = false;
        }
        if (!this.bound) {
            fail(new IllegalStateException("Bazaar's billing service can't be bound"));
        }
    }

    @Override
    public void disconnect() {
        // unbindService throws for a connection that isn't registered, so it is only called while
        // bound. The flag is cleared first.
        if (this.bound) {
            this.bound = false;
            this.context.unbindService(this);
        }
        // The tracker is reset even when nothing was bound, which lets fail use this method for
        // cleanup.
        this.tracker.setService(null);
        this.tracker.setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder takes the same failure path as a refused binding.
        if (binder == null) {
            onNullBinding(name);
            return;
        }
        IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
        this.background.execute(() -> {
            try {
                // Calls with API version 3, and any reply other than 0 counts as unsupported.
                // Example: with subscriptions on and a reply of 1, the exception reaches the catch
                // and fail runs on the main thread.
                if (this.subscriptions && service.isBillingSupported(3, this.context.getPackageName(),
                        SkuType.SUBSCRIPTION.getValue()) != 0) {
                    throw new IllegalStateException("Bazaar does not support subscriptions here");
                }
                this.main.post(() -> {
                    // disconnect may have run while the check was in flight. Then bound is false,
                    // the service is not recorded, and no succeed block runs after teardown.
                    if (!this.bound) {
                        return;
                    }
                    this.tracker.setService(service);
                    this.tracker.setState(ConnectionState.CONNECTED);
                    this.blocks.getConnectionSucceed().invoke();
                });
            } catch (Exception e) {
                // Both a RemoteException and the subscription failure land here and are reported
                // through fail on the main thread.
                this.main.post(() -> fail(e));
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The tracker is cleared so repository calls throw until a new connection is recorded;
        // then the disconnected block runs.
        this.tracker.setService(null);
        this.tracker.setState(ConnectionState.DISCONNECTED);
        this.blocks.getDisconnected().invoke();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        fail(new IllegalStateException("Bazaar's billing service gave no binder"));
    }

    private void fail(Throwable error) {
        // disconnect sets DISCONNECTED, so FAILED_TO_CONNECT must be written after it. In the
        // other order the handle would read DISCONNECTED.
        disconnect();
        this.tracker.setState(ConnectionState.FAILED_TO_CONNECT);
        this.blocks.getConnectionFailed().invoke(error);
    }

    /**
     * Bazaar's answer from its payment screen: a cancel (the activity's, or response 1) is cancelled; a
     * purchase whose signature verifies succeeds; anything else fails.
     */
    final void deliverPurchase(int resultCode, Intent data, SecurityCheck check, PurchaseCallback callback) {
        // A missing data intent gives -1, which is neither cancel (1) nor success (0). An absent
        // extra in present data reads as 0.
        int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_CANCELED || response == 1) {
            callback.getPurchaseCanceled().invoke();
            return;
        }
        // Example: RESULT_OK with RESPONSE_CODE 0 goes to the verifier, while RESULT_OK with 7
        // gives null and so purchaseFailed. The verifier also returns null for a bad or
        // uncheckable signature.
        PurchaseInfo purchase = resultCode != Activity.RESULT_OK || response != 0 ? null
                : this.verifier.verifiedPurchase(check, data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
        if (purchase == null) {
            callback.getPurchaseFailed().invoke(new IllegalStateException("Bazaar's answer is not a verified purchase"));
        } else {
            callback.getPurchaseSucceed().invoke(purchase);
        }
    }
}
