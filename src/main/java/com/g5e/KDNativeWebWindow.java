/*
 * Adds a full-size WebView to the main layout, offset by left and top margins x and y, and loads
 * url into it; close removes and destroys the view. Both steps are posted to the UI thread in the
 * order they are called, so a close queued after construction finds m_View already set.
 */
package com.g5e;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** A web page shown at (x, y) in the main layout until closed. */
public class KDNativeWebWindow {
  private final KDNativeActivity m_Activity;
  private WebView m_View;

  KDNativeWebWindow(Context ctx, long context, final int x, final int y, final String url) {
    m_Activity = (KDNativeActivity) ctx;
    m_Activity.runOnUiThread(() -> {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.leftMargin = x;
      params.topMargin = y;
      m_View = new WebView(m_Activity);
      m_Activity.mainLayout.addView(m_View, params);
      m_View.loadUrl(url);
    });
  }

  public void close() {
    m_Activity.runOnUiThread(() -> {
      m_Activity.mainLayout.removeView(m_View);
      m_View.destroy();
    });
  }
}
