/*
 * Hosts the engine in an activity. onCreate builds a KDNativeContext and a FrameLayout content
 * view, starts the context, then runs its layout-added hook; onDestroy runs the removed hook
 * before stopping it. Activity results, new intents, permission results and configuration changes
 * go to the context after the superclass has handled them.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

public class KDNativeActivity extends Activity {
  static {
    // Loads the native library once, when this class is initialised, so the engine's native
    // methods can be bound.
    System.loadLibrary("main");
  }

  public KDNativeContext nativeContext;
  /** The content view; the engine's windows are added to it. */
  FrameLayout mainLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    nativeContext = new KDNativeContext(this);
    mainLayout = new FrameLayout(this);
    setContentView(mainLayout);
    // start runs after mainLayout is set, so any window the engine adds while starting finds a
    // layout to join.
    nativeContext.start();
    if (nativeContext.onMainLayoutAdded != null) {
      nativeContext.onMainLayoutAdded.run();
    }
  }

  @Override
  protected void onDestroy() {
    if (nativeContext.onMainLayoutRemoved != null) {
      nativeContext.onMainLayoutRemoved.run();
    }
    nativeContext.stop();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    nativeContext.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    nativeContext.onNewIntent(this, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    nativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    nativeContext.onConfigurationChanged(newConfig);
  }
}
