/*
 * Feeds the engine one event per display frame. The constructor posts a Choreographer frame
 * callback through the main looper. Each doFrame hands the frame time in nanoseconds to the engine
 * and posts itself again, until cancel sets the flag.
 */
package com.g5e;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/** Display link: hands the time of each frame to the engine. */
class KDDisplayLinkSource extends KDNativeDispatchSource implements Choreographer.FrameCallback {
  private volatile boolean m_Cancelled;

  KDDisplayLinkSource(Context context) {
    new Handler(Looper.getMainLooper()).post(() -> Choreographer.getInstance().postFrameCallback(this));
  }

  @Override
  public void cancel() {
    m_Cancelled = true;
  }

  @Override
  public void doFrame(long frameTimeNanos) {
    if (m_Cancelled) {
      return;
    }
    kdDispatchSourceNative(frameTimeNanos);
    Choreographer.getInstance().postFrameCallback(this);
  }
}
