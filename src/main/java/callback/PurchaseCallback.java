/*
 * Holds the five purchase-flow blocks, each a no-op until its setter replaces it; the last block
 * given wins. The orchestrator invokes began or notBegun when launching. The connector's
 * deliverPurchase then invokes exactly one of canceled, failed or succeed.
 */
package callback;

import entity.PurchaseInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The blocks a caller gives for a purchase flow's outcomes; each runs on the main thread.
 */
public final class PurchaseCallback {
    private Function0<Unit> began = () -> Unit.INSTANCE;
    /**
     * Covers both a buy-intent request that failed and a launch that threw.
     */
    private Function1<Throwable, Unit> notBegun = error -> Unit.INSTANCE;
    private Function0<Unit> canceled = () -> Unit.INSTANCE;
    private Function1<Throwable, Unit> failed = error -> Unit.INSTANCE;
    private Function1<PurchaseInfo, Unit> succeed = purchase -> Unit.INSTANCE;

    public final void purchaseFlowBegan(Function0<Unit> block) {
        this.began = block;
    }

    public final void failedToBeginFlow(Function1<Throwable, Unit> block) {
        this.notBegun = block;
    }

    public final void purchaseCanceled(Function0<Unit> block) {
        this.canceled = block;
    }

    public final void purchaseFailed(Function1<Throwable, Unit> block) {
        this.failed = block;
    }

    public final void purchaseSucceed(Function1<PurchaseInfo, Unit> block) {
        this.succeed = block;
    }

    public final Function0<Unit> getPurchaseFlowBegan() {
        return this.began;
    }

    public final Function1<Throwable, Unit> getFailedToBeginFlow() {
        return this.notBegun;
    }

    public final Function0<Unit> getPurchaseCanceled() {
        return this.canceled;
    }

    public final Function1<Throwable, Unit> getPurchaseFailed() {
        return this.failed;
    }

    public final Function1<PurchaseInfo, Unit> getPurchaseSucceed() {
        return this.succeed;
    }
}
