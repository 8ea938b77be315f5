package com.g5e;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** A surface in the main layout that the engine draws on; the engine is handed it as it is created, changed and destroyed. */
public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback {
  private final long m_Context;

  KDNativeWindow(Context ctx, long context) {
    super(ctx);
    m_Context = context;
    // The callback is registered before the view is added, so surfaceCreated is not missed.
    getHolder().addCallback(this);
    final KDNativeActivity activity = (KDNativeActivity) ctx;
    activity.runOnUiThread(() -> activity.mainLayout.addView(this));
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    kdSurfaceChangedNative(m_Context, holder.getSurface());
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Each size or format change hands the surface to the engine again.
    kdSurfaceChangedNative(m_Context, holder.getSurface());
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The surface stays valid only until this returns, so the engine is handed null and must stop
    // using it before the call ends.
    kdSurfaceChangedNative(m_Context, null);
  }

  private native void kdSurfaceChangedNative(long context, Surface surface);
}
