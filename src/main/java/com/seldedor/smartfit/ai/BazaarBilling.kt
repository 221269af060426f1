package com.seldedor.smartfit.ai

import android.app.Activity
import android.os.Handler
import android.os.Looper

import androidx.activity.h_2

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.DeviceEventManagerModule

import billing.e_2
import billing.f_2
import billing.i_2

import ia.o_2
import ia.q_2

import o8.b_2

import z8.t_2

/**
 * connected() and close() change state only inside main.post blocks, which run on the main thread.
 */
internal class BazaarBilling(private val context: ReactApplicationContext) {
  private val main = Handler(Looper.getMainLooper())
  // Actions waiting for the billing connection to be established
  private val waiting = mutableListOf<Pair<Promise, () -> Unit>>()
  /**
   * Stops a second connection from opening while one is pending; later callers wait in waiting.
   */
  private var connecting = false
  /**
   * Allows one purchase flow at a time; every ending callback except i clears it.
   */
  private var purchasing = false
  private var connection: e_2? = null
  private var payment: i_2? = null

  // Runs the action on the main thread once billing is connected, connecting first if needed
  private fun connected(promise: Promise, action: () -> Unit) {
    main.post {
      try {
        // Only the f_2.a_2 state runs the action at once; any other state queues it.
        if (connection?.state == f_2.a_2) action()
        else {
          waiting.add(t_2.a(promise, action))
          if (!connecting) {
            val key = PremiumAccess.config(context).optString("bazaarPublicKey")
            // The throw reaches the catch below, which rejects every queued promise, this one
            // included.
            if (q_2.g0(key)) throw IllegalStateException("bazaar_not_configured")
            payment = i_2(context, o8.a_2(b_2.a_2(key), true))
            connecting = true
            connection = payment!!.a {
              d {
                connecting = false
                // The list is copied, then cleared, so each queued action runs exactly once.
                waiting.toList().also { waiting.clear() }.forEach { item ->
                  try { item.second() } catch (e: Exception) {
                    // A failing action rejects only its own promise, and the rest still run.
                    item.first.reject("billing_failed", "Bazaar billing could not complete this step")
                  }
                }
              }
              c {
                connecting = false
                waiting.toList().also { waiting.clear() }.forEach { item ->
                  item.first.reject("billing_unavailable", "Cafe Bazaar is unavailable. Install or update Bazaar, then retry.")
                }
              }
              // Queued actions keep waiting until a later connected() call opens a new connection.
              e { connecting = false }
            }
          }
        }
      } catch (e: Exception) {
        // Reset so a later call can try to connect again.
        connecting = false
        waiting.toList().also { waiting.clear() }.forEach { item ->
          item.first.reject("billing_not_configured", "Bazaar subscriptions are not configured yet")
        }
      }
    }
  }

  fun close() {
    main.post {
      connection?.a()
      connection = null
      payment = null
    }
  }

  /**
   * Always returns one entry, with pending false and a single product from c().
   */
  private fun receipt(info: q8.a_2): WritableArray = Arguments.createArray().apply {
    val map = Arguments.createMap()
    map.putString("purchaseToken", info.e())
    map.putBoolean("purchased", info.d() == q8.b_2.PURCHASED)
    map.putBoolean("pending", false)
    map.putString("receipt", info.b())
    map.putString("signature", info.a())
    map.putArray("products", Arguments.createArray().apply { pushString(info.c()) })
    pushMap(map)
  }

  fun queryProduct(id: String, promise: Promise) = connected(promise) {
    payment!!.c(listOf(id)) {
      d { list ->
        val item = list.firstOrNull { it.b() == id } ?: return@d promise.reject("product_unavailable", "Subscription is not available in Bazaar")
        promise.resolve(Arguments.createMap().apply {
          putString("productId", id); putString("title", item.c())
          putArray("offers", Arguments.createArray().apply { pushMap(Arguments.createMap().apply {
            // The offer token and base plan reuse the product id, and the phase fields are fixed
            // values.
            putString("offerToken", id); putString("basePlanId", id)
            putArray("phases", Arguments.createArray().apply { pushMap(Arguments.createMap().apply {
              putString("price", item.a()); putString("period", ""); putInt("recurrenceMode", 0); putInt("cycles", 0)
            }) })
          }) })
        })
      }
      c { promise.reject("product_unavailable", "Bazaar could not load this subscription") }
    }
  }

  fun restore(promise: Promise) = connected(promise) {
    payment!!.b {
      // Each purchase gets the same shape that receipt() builds.
      d { purchases -> Arguments.createArray().apply {
        purchases.forEach { pushMap(Arguments.createMap().apply {
          putString("purchaseToken", it.e()); putBoolean("purchased", it.d() == q8.b_2.PURCHASED); putBoolean("pending", false)
          putString("receipt", it.b()); putString("signature", it.a())
          putArray("products", Arguments.createArray().apply { pushString(it.c()) })
        }) }
        promise.resolve(this)
      } }
      c { promise.reject("restore_failed", "Bazaar purchases could not be restored") }
    }
  }

  fun subscribe(activity: Activity?, id: String, accountId: String, promise: Promise) = connected(promise) {
    if (purchasing) return@connected promise.reject("billing_busy", "A purchase is already in progress")
    // The activity must be an h_2 so its activityResultRegistry is available. accountId must be 64
    // characters of 0-9a-f.
    if (activity !is h_2 || !o_2("[0-9a-f]{64}").d(accountId)) {
      return@connected promise.reject("account_required", "Sign in and open the app before subscribing")
    }
    purchasing = true
    payment!!.d(activity.activityResultRegistry, u8.a_2(id, accountId)) {
      // i does not clear purchasing or settle the promise.
      i { }
      a { purchasing = false; promise.reject("purchase_failed", "Bazaar could not open payment") }
      g { purchasing = false; promise.reject("purchase_cancelled", "Purchase cancelled") }
      h { purchasing = false; promise.reject("purchase_failed", "Bazaar could not complete payment") }
      j { info ->
        purchasing = false; promise.resolve(receipt(info))
        // A new array is built for the event rather than reusing the one passed to resolve.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("SmartFitPurchasesUpdated", receipt(info))
      }
    }
  }
}
