// Stand-in for react-native-webview's RNCWebView: the library's WebView subclass, of which the first commit
// uses only the type and its Context constructor.
package com.reactnativecommunity.webview;

import android.content.Context;
import android.webkit.WebView;

public class RNCWebView extends WebView {
  public RNCWebView(Context context) {
    super(context);
  }
}
