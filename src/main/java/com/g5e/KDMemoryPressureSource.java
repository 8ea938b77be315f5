/*
 * Registers with the application context for component callbacks and hands each trim level to the
 * engine. A low-memory call is handed on as TRIM_MEMORY_COMPLETE, and cancel unregisters.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

/** Memory pressure: hands each trim level to the engine. */
class KDMemoryPressureSource extends KDNativeDispatchSource implements ComponentCallbacks2 {
  private final Context m_Context;

  KDMemoryPressureSource(Context context) {
    // Register and unregister both go through this one stored context, so cancel removes the same
    // registration.
    m_Context = context.getApplicationContext();
    m_Context.registerComponentCallbacks(this);
  }

  @Override
  public void cancel() {
    m_Context.unregisterComponentCallbacks(this);
  }

  @Override
  public void onTrimMemory(int level) {
    kdDispatchSourceNative(level);
  }

  @Override
  public void onLowMemory() {
    onTrimMemory(TRIM_MEMORY_COMPLETE);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
  }
}
