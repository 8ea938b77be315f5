/*
 * Robolectric tests that launch KDNativeActivity with chosen intents and check what was recorded
 * in Engine.env and Engine.calls. They cover the environment and calls at start and shutdown,
 * extras passed through to the engine, a start halted by an unreadable patch, activity callbacks
 * reaching the context's listeners, and class lookup by name.
 */
package com.g5e;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import engine.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KDNativeActivityTest {
  /**
   * setup drives create, start and resume, so the activity of the returned controller has already
   * started the engine.
   */
  static ActivityController<KDNativeActivity> launch(Intent intent) {
    return Robolectric.buildActivity(KDNativeActivity.class, intent).setup();
  }

  @Before
  public void clear() {
    // Engine.env and Engine.calls are static and shared by every test, so each test starts with
    // them empty.
    Engine.env.clear();
    Engine.calls.clear();
  }

  /** The start command: the launcher started with an extra, then destroyed. */
  @Test
  public void start() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), KDNativeActivity.class)
        .putExtra("KD_LEVEL", 3);
    ActivityController<KDNativeActivity> controller = launch(intent);
    assertEquals("com.g5e", Engine.env.get("KD_APP_ID"));
    assertEquals("en,fr", Engine.env.get("KD_LOCALE_LIST"));
    // The integer extra 3 reaches the engine as the string "3".
    assertEquals("3", Engine.env.get("KD_LEVEL"));
    for (String path : new String[] {"KD_TMP_PATH", "KD_DATA_PATH", "KD_LOCALDATA_PATH", "KD_CACHE_PATH"}) {
      assertTrue(path, new File(Engine.env.get(path)).isDirectory());
    }
    assertTrue(Engine.env.get("KD_ATTRIB_PLATFORM").startsWith("Android ("));
    // While the activity is alive only init has been called; destroy then appends shutdown after
    // it.
    assertEquals(Arrays.asList("init"), Engine.calls);
    controller.destroy();
    assertEquals(Arrays.asList("init", "shutdown"), Engine.calls);
  }

  @Test
  public void unreadablePatchStopsStart() throws Exception {
    File obb = File.createTempFile("main", ".obb");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), KDNativeActivity.class)
        .putExtra("KD_OBB_PATH", obb.getPath())
        .putExtra("KD_OBB_PATCH_PATH", obb.getPath() + ".missing");
    // The main file exists but the patch path does not, so start has to fail before the engine's
    // init is called.
    Error e = assertThrows(Error.class, () -> launch(intent));
    assertTrue(e.getMessage(), e.getMessage().contains(".missing"));
    assertFalse(Engine.calls.contains("init"));
  }

  @Test
  public void resultsAndIntentsReachListeners() {
    KDNativeActivity activity = launch(new Intent()).get();
    List<Object> seen = new ArrayList<>();
    activity.nativeContext.onResultListeners.add((request, result, data) -> seen.add(request + "/" + result));
    activity.nativeContext.onNewIntentListeners.add((Activity a, Intent i) -> seen.add(i.getAction()));
    activity.onActivityResult(7, Activity.RESULT_OK, null);
    activity.onNewIntent(new Intent("NEW"));
    // Activity.RESULT_OK is -1, so request 7 is recorded as "7/-1", and the new intent's action
    // follows it.
    assertEquals(Arrays.asList("7/-1", "NEW"), seen);
  }

  @Test
  public void getClassByName() throws Exception {
    assertSame(KDNativeStore.class, KDNativeContext.kdGetClass("com.g5e.KDNativeStore"));
    // A name with no class behind it throws ClassNotFoundException rather than returning null.
    assertThrows(ClassNotFoundException.class, () -> KDNativeContext.kdGetClass("com.g5e.Missing"));
  }
}
