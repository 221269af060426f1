/*
 * Every public call first lets the caller fill a fresh blocks object, then hands its service work
 * to one single-thread executor. That executor also runs the connector's subscription check, so
 * all this work runs one task at a time in submission order. Results and errors are posted to the
 * main handler, where the blocks run. The repository throws when its tracker holds no service, so
 * queries fail until a connection has been recorded. A purchase goes from the repository's buy
 * intent to an activity-result launcher, and then to the connector's deliverPurchase.
 */
package billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import callback.ConnectionCallback;
import callback.PurchaseCallback;
import callback.QueryCallback;

import config.BillingConfig;

import consumption.PurchaseConsumer;

import entity.PurchaseInfo;
import entity.SkuDetails;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import repository.BillingRepository;

import request.PurchaseRequest;

import retrieval.Retriever;

import storage.Store;

/**
 * Runs the facade's calls: the service is called on a background thread, and every callback block runs
 * on the main thread.
 */
public final class BillingOrchestrator {
    private final Context context;
    private final BillingConfig config;
    private final Store storage;
    private final BillingRepository repository;
    private final Retriever retriever;
    private final BillingConnector connector;
    private final PurchaseConsumer consumer;
    private final Store cache;
    /**
     * A single thread, so background tasks from every call run one after another in the order they
     * were submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Gives each flow its own registry key: the first launch registers bazaar-purchase-1, the next
     * bazaar-purchase-2.
     */
    private final AtomicInteger flows = new AtomicInteger();

    public BillingOrchestrator(Context context, BillingConfig config, Store storage, BillingRepository repository,
            Retriever retriever, BillingConnector connector, PurchaseConsumer consumer, Store cache) {
        this.context = context;
        this.config = config;
        this.storage = storage;
        this.repository = repository;
        this.retriever = retriever;
        this.connector = connector;
        this.consumer = consumer;
        this.cache = cache;
    }

    /** Binds the preferred Bazaar package's billing service; the handle reads the state and tears it down. */
    public final BillingStateHolder createConnection(Function1<ConnectionCallback, Unit> callback) {
        ConnectionCallback blocks = new ConnectionCallback();
        // The caller's lambda runs synchronously here, before binding, so its blocks are in place
        // when any outcome arrives.
        callback.invoke(blocks);
        BazaarPackage bazaar = BazaarPackageFinder.INSTANCE.findPreferredPackage(this.context);
        this.connector.prepare(this.context, BazaarPackageFinder.INSTANCE.buildBindIntent(bazaar.getPackageName()),
                this.config.getSubscriptionSupport(), blocks, this.background);
        // connect may already invoke the failure block synchronously, before the handle is
        // returned, if binding is refused.
        this.connector.connect();
        return this.connector;
    }

    public final void queryPurchases(SkuType type, Function1<QueryCallback<PurchaseInfo>, Unit> callback) {
        QueryCallback<PurchaseInfo> blocks = new QueryCallback<>();
        callback.invoke(blocks);
        this.background.execute(() -> {
            try {
                // The repository also caches this list. Any error, including a missing connection,
                // goes to queryFailed.
                List<PurchaseInfo> purchases = this.repository.purchases(this.context.getPackageName(), type);
                this.main.post(() -> blocks.getQuerySucceed().invoke(purchases));
            } catch (Exception e) {
                this.main.post(() -> blocks.getQueryFailed().invoke(e));
            }
        });
    }

    public final void querySkuDetails(SkuType type, List<String> ids, Function1<QueryCallback<SkuDetails>, Unit> callback) {
        QueryCallback<SkuDetails> blocks = new QueryCallback<>();
        callback.invoke(blocks);
        this.background.execute(() -> {
            try {
                // repository.service() throws IllegalStateException when nothing is connected, and
                // that reaches queryFailed.
                List<SkuDetails> details = this.retriever.skuDetails(this.repository.service(), type, ids);
                this.main.post(() -> blocks.getQuerySucceed().invoke(details));
            } catch (Exception e) {
                this.main.post(() -> blocks.getQueryFailed().invoke(e));
            }
        });
    }

    /**
     * Gets the buy intent off the main thread, then launches Bazaar's payment screen through the registry;
     * its answer goes to the connector, which tells the blocks.
     */
    public final void launchPurchaseFlow(ActivityResultRegistry registry, PurchaseRequest request, SkuType type,
            Function1<PurchaseCallback, Unit> callback) {
        PurchaseCallback blocks = new PurchaseCallback();
        callback.invoke(blocks);
        this.background.execute(() -> {
            try {
                PendingIntent buy = this.repository.buyIntent(this.context.getPackageName(), type, request);
                // Only the buy-intent request stays in the background; the launch is posted to the
                // main handler, where the blocks also run.
                this.main.post(() -> launch(registry, buy, blocks));
            } catch (Exception e) {
                this.main.post(() -> blocks.getFailedToBeginFlow().invoke(e));
            }
        });
    }

    private void launch(ActivityResultRegistry registry, PendingIntent buy, PurchaseCallback blocks) {
        // A one-element array lets the result lambda reach its own launcher, which exists only
        // after register returns.
        ActivityResultLauncher<IntentSenderRequest>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = registry.register("bazaar-purchase-" + this.flows.incrementAndGet(),
                new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                    // Unregistering on the first result frees the key, so each launcher serves
                    // exactly one flow.
                    launcher[0].unregister();
                    this.connector.deliverPurchase(result.getResultCode(), result.getData(),
                            this.config.getSecurityCheck(), blocks);
                });
        try {
            launcher[0].launch(new IntentSenderRequest.Builder(buy.getIntentSender()).build());
            // purchaseFlowBegan runs as soon as the launch call returns, before any result
            // arrives.
            blocks.getPurchaseFlowBegan().invoke();
        } catch (RuntimeException e) {
            // A launch that threw yields no result, so the launcher is unregistered at once.
            launcher[0].unregister();
            blocks.getFailedToBeginFlow().invoke(e);
        }
    }
}
