package com.reactnativecommunity.webview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Hosts the WebView with a transparent background.
 */
class RNCWebViewWrapper(context: Context, webView: RNCWebView) : FrameLayout(context) {

  val webView: RNCWebView

  init {
    // Make the WebView background transparent
    webView.setBackgroundColor(Color.TRANSPARENT)

    // Attach the webview to this host container
    addView(webView)
    // Read back as child 0, which is the view just added to this fresh container.
    this.webView = getChildAt(0) as RNCWebView
  }

  companion object {
    // Id of the view holding the given WebView, or -1 when its parent is not a view
    @JvmStatic
    fun getReactTagFromWebView(webView: WebView): Int {
      return (webView.parent as? View)?.id ?: -1
    }
  }
}
