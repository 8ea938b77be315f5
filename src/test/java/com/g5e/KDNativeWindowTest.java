/*
 * Tests the three kinds of window KDNativeContext adds to the activity's main layout: a surface
 * view, a web view and a video view. Engine's shadows record each native call as text in
 * Engine.calls, which start clears so each test sees only its own calls.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.FrameLayout;

import engine.Engine;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class KDNativeWindowTest {
  KDNativeActivity activity;
  KDNativeContext nc;

  @Before
  public void start() {
    activity = KDNativeActivityTest.launch(new Intent()).get();
    nc = activity.nativeContext;
    Engine.calls.clear();
  }

  @Test
  public void surfaceWindow() {
    // The window is in mainLayout as soon as it is created, and 1 is the value echoed in its
    // engine calls.
    KDNativeWindow window = nc.kdCreateWindow(1);
    assertSame(activity.mainLayout, window.getParent());
    Surface surface = new Surface(new SurfaceTexture(false));
    // A holder whose getSurface gives a real Surface, so the created and changed callbacks report
    // a non-null surface.
    SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Surface getSurface() {
        return surface;
      }
    };
    // Drives each callback the window registered on its fake holder through one created, changed
    // and destroyed cycle.
    for (SurfaceHolder.Callback callback : shadowOf(window).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, 0, 640, 480);
      callback.surfaceDestroyed(holder);
    }
    // Destroy passes no surface to the engine, hence the final false.
    assertEquals(Arrays.asList("surface 1 true", "surface 1 true", "surface 1 false"), Engine.calls);
  }

  @Test
  public void webWindow() {
    // 10 and 20 become the web view's left and top margins.
    KDNativeWebWindow window = nc.kdCreateWebWindow(2, 10, 20, "https://example.com/");
    WebView view = (WebView) activity.mainLayout.getChildAt(0);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
    assertEquals(10, params.leftMargin);
    assertEquals(20, params.topMargin);
    assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
    window.close();
    assertEquals(0, activity.mainLayout.getChildCount());
  }

  @Test
  public void videoWindow() {
    // Every source reports a 100 ms duration, so 200 ms of main-looper time plays it to the end.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    KDNativeVideoWindow video = nc.kdCreateVideoWindow(3);
    video.play("hello.txt");
    assertSame(activity.mainLayout, video.getParent());
    // No done call is made until playback finishes.
    assertTrue(Engine.calls.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertNull(video.getParent());
    // The done call for missing.mp4 arrives without any further looper time.
    nc.kdCreateVideoWindow(4).play("missing.mp4");
    assertEquals(Arrays.asList("video done 3", "video done 4"), Engine.calls);
  }
}
