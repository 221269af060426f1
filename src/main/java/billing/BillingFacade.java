/*
 * Builds the whole billing object graph once per instance and exposes four calls that forward to
 * the orchestrator, each fixed to the subscription SKU type. The constructor creates a primary
 * store, a cache, a verifier and a tracker, then wires the repository, retriever, consumer and
 * connector from them. The orchestrator must be built last because it takes every other part.
 * These methods add no logic of their own: results for the three void calls reach the caller only
 * through the given callbacks.
 */
package billing;

import android.content.Context;

import config.BillingConfig;

import consumption.PurchaseConsumer;

import java.util.List;

import repository.BillingRepository;

import request.PurchaseRequest;

import retrieval.Retriever;

import storage.CacheStore;
import storage.PrimaryStore;
import storage.Store;

import tracking.Tracker;

import verification.Verifier;

public final class BillingFacade {
    private final Store cache;
    private final PurchaseConsumer consumer;
    private final BillingRepository repository;
    private final BillingConnector connector;
    private final Store storage;
    private final Tracker tracker;
    private final Verifier verifier;
    private final Retriever retriever;
    private final BillingOrchestrator orchestrator;

    public BillingFacade(Context context, BillingConfig config) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(config, "config");
        this.storage = new PrimaryStore();
        // This one cache instance is shared by the repository, retriever, consumer and
        // orchestrator. storage is handed only to the orchestrator.
        this.cache = new CacheStore();
        this.verifier = new Verifier();
        this.tracker = new Tracker();
        this.repository = new BillingRepository(
                this.tracker,
                this.verifier,
                config,
                this.cache
        );
        this.retriever = new Retriever(context, this.cache);
        this.consumer = new PurchaseConsumer(context, this.cache);
        // The connector receives the same tracker and verifier instances that were passed to the
        // repository, not fresh ones.
        this.connector = new BillingConnector(this.tracker, this.verifier);
        this.orchestrator = new BillingOrchestrator(
                context,
                config,
                this.storage,
                this.repository,
                this.retriever,
                this.connector,
                this.consumer,
                this.cache
        );
    }

    /**
     * Returns the orchestrator's holder unchanged; through the BillingStateHolder interface the
     * caller can connect, read the state and disconnect.
     */
    public final BillingStateHolder createConnection(kotlin.jvm.functions.Function1<callback.ConnectionCallback, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "callback");
        return this.orchestrator.createConnection(callback);
    }

    public final void queryPurchases(kotlin.jvm.functions.Function1<callback.QueryCallback<entity.PurchaseInfo>, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "callback");
        // Subscription is the only SKU type any method here passes; IN_APP is never used, so
        // in-app items cannot be reached through this facade.
        this.orchestrator.queryPurchases(SkuType.SUBSCRIPTION, callback);
    }

    public final void querySkuDetails(List skuIds, kotlin.jvm.functions.Function1<callback.QueryCallback<entity.SkuDetails>, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(skuIds, "skuIds");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "callback");
        // skuIds is passed on as given; an empty list is not rejected here.
        this.orchestrator.querySkuDetails(SkuType.SUBSCRIPTION, skuIds, callback);
    }

    public final void launchPurchaseFlow(androidx.activity.result.ActivityResultRegistry registry, PurchaseRequest request, kotlin.jvm.functions.Function1<callback.PurchaseCallback, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(registry, "registry");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(request, "request");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "callback");
        this.orchestrator.launchPurchaseFlow(registry, request, SkuType.SUBSCRIPTION, callback);
    }
}
