/*
 * Connects to Cafe Bazaar billing and offers product lookup, purchase restore and subscription
 * purchase to React Native through promises. Each public call goes through connected(), which runs
 * on the main looper. It either runs its action at once or queues it and opens one shared
 * connection, built from the bazaarPublicKey in PremiumAccess.config. When the connection succeeds
 * the queue is drained, and when it fails every queued promise is rejected. Results become React
 * Native maps and arrays in one receipt shape: purchaseToken, purchased, pending, receipt,
 * signature and products. A successful subscription also emits SmartFitPurchasesUpdated, and
 * close() drops the connection so the next call reconnects.
 */
package com.seldedor.smartfit.ai

import android.app.Activity
import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.DeviceEventManagerModule

import billing.BillingFacade
import billing.BillingStateHolder
import billing.ConnectionState

import config.BillingConfig
import config.SecurityCheck

import entity.PurchaseInfo
import entity.PurchaseState

import request.PurchaseRequest

internal class BazaarBilling(private val context: ReactApplicationContext) {
  /**
   * connected() and close() post their work here, so their reads and writes of the fields below
   * run on the main thread and not on the calling thread.
   */
  private val main = Handler(Looper.getMainLooper())
  // Actions waiting for the billing connection to be established
  private val waiting = mutableListOf<Pair<Promise, () -> Unit>>()
  /**
   * True while a connection attempt is open, so callers arriving meanwhile only queue and no
   * second BillingFacade is created; it is reset on success, failure, disconnect or a setup error.
   */
  private var connecting = false
  /**
   * Allows one purchase flow at a time; every ending callback except purchaseFlowBegan clears it.
   */
  private var purchasing = false
  /**
   * Null until the first connected() call and again after close(); its state decides whether
   * actions run at once or are queued.
   */
  private var connection: BillingStateHolder? = null
  private var payment: BillingFacade? = null

  // Runs the action on the main thread once billing is connected, connecting first if needed
  private fun connected(promise: Promise, action: () -> Unit) {
    main.post {
      try {
        // Only the CONNECTED state runs the action at once; any other state queues it.
        if (connection?.state == ConnectionState.CONNECTED) action()
        else {
          waiting.add(promise to action)
          // Example: three calls made before Bazaar answers each add to waiting, but only the
          // first creates the facade, and all three actions run when connectionSucceed fires.
          if (!connecting) {
            val key = PremiumAccess.config(context).optString("bazaarPublicKey")
            // A missing or blank key throws here, and the catch below rejects every queued
            // promise, this one included, with billing_not_configured.
            if (key.isBlank()) throw IllegalStateException("bazaar_not_configured")
            payment = BillingFacade(context, BillingConfig(SecurityCheck.Enable(key), true))
            connecting = true
            connection = payment!!.createConnection {
              it.connectionSucceed {
                connecting = false
                // The queue is copied and cleared before it runs, so an action that calls
                // connected() again starts from an empty list, and a throwing action rejects only
                // its own promise.
                waiting.toList().also { waiting.clear() }.forEach { item ->
                  try { item.second() } catch (e: Exception) {
                    item.first.reject("billing_failed", "Bazaar billing could not complete this step")
                  }
                }
              }
              it.connectionFailed {
                connecting = false
                waiting.toList().also { waiting.clear() }.forEach { item ->
                  item.first.reject("billing_unavailable", "Cafe Bazaar is unavailable. Install or update Bazaar, then retry.")
                }
              }
              // Resets only the connecting flag, so a later call that finds the state not
              // CONNECTED can start a new connection.
              it.disconnected { connecting = false }
            }
          }
        }
      } catch (e: Exception) {
        connecting = false
        waiting.toList().also { waiting.clear() }.forEach { item ->
          item.first.reject("billing_not_configured", "Bazaar subscriptions are not configured yet")
        }
      }
    }
  }

  fun close() {
    main.post {
      // After this the connection is null, so the next connected() call builds a new facade and
      // connection.
      connection?.disconnect()
      connection = null
      payment = null
    }
  }

  /**
   * Always returns one entry, with pending false and a single product from productId.
   */
  private fun receipt(info: PurchaseInfo): WritableArray = Arguments.createArray().apply {
    val map = Arguments.createMap()
    map.putString("purchaseToken", info.purchaseToken)
    map.putBoolean("purchased", info.purchaseState == PurchaseState.PURCHASED)
    map.putBoolean("pending", false)
    map.putString("receipt", info.originalJson)
    map.putString("signature", info.dataSignature)
    map.putArray("products", Arguments.createArray().apply { pushString(info.productId) })
    pushMap(map)
  }

  fun queryProduct(id: String, promise: Promise) = connected(promise) {
    payment!!.querySkuDetails(listOf(id)) {
      // Only a detail whose sku equals id is used; an empty list or a mismatch rejects with
      // product_unavailable.
      it.querySucceed { list ->
        val item = list.firstOrNull { it.sku == id } ?: return@querySucceed promise.reject("product_unavailable", "Subscription is not available in Bazaar")
        promise.resolve(Arguments.createMap().apply {
          putString("productId", id); putString("title", item.title)
          putArray("offers", Arguments.createArray().apply { pushMap(Arguments.createMap().apply {
            // Bazaar supplies only the title and price; offerToken and basePlanId reuse the
            // product id, and the single phase gets an empty period and zero recurrence and
            // cycles.
            putString("offerToken", id); putString("basePlanId", id)
            putArray("phases", Arguments.createArray().apply { pushMap(Arguments.createMap().apply {
              putString("price", item.price); putString("period", ""); putInt("recurrenceMode", 0); putInt("cycles", 0)
            }) })
          }) })
        })
      }
      it.queryFailed { promise.reject("product_unavailable", "Bazaar could not load this subscription") }
    }
  }

  fun restore(promise: Promise) = connected(promise) {
    payment!!.queryPurchases {
      // Builds one map per purchase in the same shape as receipt(), so an empty purchase list
      // resolves with an empty array.
      it.querySucceed { purchases -> Arguments.createArray().apply {
        purchases.forEach { pushMap(Arguments.createMap().apply {
          putString("purchaseToken", it.purchaseToken); putBoolean("purchased", it.purchaseState == PurchaseState.PURCHASED); putBoolean("pending", false)
          putString("receipt", it.originalJson); putString("signature", it.dataSignature)
          putArray("products", Arguments.createArray().apply { pushString(it.productId) })
        }) }
        promise.resolve(this)
      } }
      it.queryFailed { promise.reject("restore_failed", "Bazaar purchases could not be restored") }
    }
  }

  fun subscribe(activity: Activity?, id: String, accountId: String, promise: Promise) = connected(promise) {
    // This check runs inside the connected action, so when two subscribe calls are queued during
    // connection, the second is refused once the first has set the flag.
    if (purchasing) return@connected promise.reject("billing_busy", "A purchase is already in progress")
    // The activity must be a ComponentActivity so its activityResultRegistry is available. accountId must be 64
    // characters of 0-9a-f.
    if (activity !is ComponentActivity || !Regex("[0-9a-f]{64}").matches(accountId)) {
      return@connected promise.reject("account_required", "Sign in and open the app before subscribing")
    }
    purchasing = true
    payment!!.launchPurchaseFlow(activity.activityResultRegistry, PurchaseRequest(id, accountId)) {
      // purchaseFlowBegan does not clear purchasing or settle the promise.
      it.purchaseFlowBegan { }
      it.failedToBeginFlow { purchasing = false; promise.reject("purchase_failed", "Bazaar could not open payment") }
      it.purchaseCanceled { purchasing = false; promise.reject("purchase_cancelled", "Purchase cancelled") }
      it.purchaseFailed { purchasing = false; promise.reject("purchase_failed", "Bazaar could not complete payment") }
      it.purchaseSucceed { info ->
        purchasing = false; promise.resolve(receipt(info))
        // A second receipt() call builds a fresh array for the event rather than reusing the one
        // passed to resolve, and the event is sent only after the promise resolves.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("SmartFitPurchasesUpdated", receipt(info))
      }
    }
  }
}
