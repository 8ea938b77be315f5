/*
 * Robolectric tests of KDNativeContext. Each test runs against a freshly launched activity, with
 * the recorded engine calls cleared. await polls for calls made from worker threads, and idle
 * advances the main looper so posted and frame callbacks run. The tests cover work dispatch and
 * its thread priorities, event sources, wake locks, permission requests, languages, device
 * attributes, URL opening, message dialogs and asset descriptors.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KDNativeContextTest {
  KDNativeActivity activity;
  KDNativeContext nc;

  @Before
  public void start() {
    activity = KDNativeActivityTest.launch(new Intent()).get();
    nc = activity.nativeContext;
    // Launching the activity itself records init, so the log is cleared afterwards and each test
    // sees only its own calls.
    Engine.calls.clear();
  }

  /** Waits for the engine to be handed call, from whichever thread hands it. */
  static void await(String call) throws InterruptedException {
    // Polls up to 500 times at 10 ms intervals, about five seconds, before the assertion fails.
    for (int i = 0; i < 500 && !Engine.calls.contains(call); ++i) {
      Thread.sleep(10);
    }
    assertTrue(call + " in " + Engine.calls, Engine.calls.contains(call));
  }

  static void idle() {
    // Runs the main looper's tasks that fall due within the next 100 ms of simulated time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  @Test
  public void dispatch() throws Exception {
    KDNativeContext.dispatchMainAsync(1, 10);
    KDNativeContext.dispatchMainAsync(2, 20);
    // dispatchMainAsync only queues the work; nothing runs until the pump.
    assertTrue(Engine.calls.isEmpty());
    KDNativeContext.dispatchMainPump();
    int main = Thread.currentThread().getPriority();
    // Pumped work runs on the calling thread, in queue order and at that thread's priority. Each
    // entry records context, callback and priority.
    assertEquals(Arrays.asList("work 1 10 priority " + main, "work 2 20 priority " + main), Engine.calls);

    KDNativeContext.dispatchGlobalAsync(0, 3, 30);
    // Global queue 0 runs its work at Java priority 10 on a worker thread, hence the wait.
    await("work 3 30 priority 10");
    // Queue 4 with a delay of one second in nanoseconds; its work runs at priority 1.
    KDNativeContext.dispatchGlobalAfter(4, TimeUnit.SECONDS.toNanos(1), 4, 40);
    // Checked right after scheduling, before the one-second delay has passed.
    assertFalse(Engine.calls.contains("work 4 40 priority 1"));
    await("work 4 40 priority 1");
    // Index 5 lies past the table of global queues, so the lookup throws instead of picking a
    // queue.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> KDNativeContext.dispatchGlobalAsync(5, 0, 0));
  }

  @Test
  public void dispatchSources() {
    // With the choreographer paused, frames fire only as idle moves the looper clock on.
    ShadowChoreographer.setPaused(true);
    // Creating the source posts the first frame callback through the main looper; idle runs it,
    // and each frame posts the next.
    KDNativeDispatchSource link = nc.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK);
    idle();
    assertFalse(Engine.calls.isEmpty());
    link.cancel();
    idle();
    // After cancel, one more idle lets the pending frame see the flag and stop posting, so once
    // the log is cleared no further frame reaches the engine.
    Engine.calls.clear();
    idle();
    assertTrue(Engine.calls.isEmpty());

    KDNativeDispatchSource memory = nc.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE);
    // TRIM_MEMORY_RUNNING_LOW is recorded as "source 10"; the second trim comes after cancel and
    // is not recorded.
    RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    memory.cancel();
    RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    KDNativeDispatchSource network = nc.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS);
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Each registered callback is invoked directly with available and then lost, which the engine
    // records as source 1 and then source 0.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
      callback.onAvailable(null);
      callback.onLost(null);
    }
    network.cancel();
    // cancel leaves no network callback registered.
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    assertEquals(Arrays.asList("source 10", "source 1", "source 0"), Engine.calls);

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    // Without ACCESS_NETWORK_STATE, creating the network source gives null, and so does type 3.
    assertNull(nc.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS));
    assertNull(nc.dispatchSourceCreate(3));
  }

  @Test
  public void operationHoldsWakeLock() {
    // beginOperation acquires a wake lock and endOperation releases it; the shadow returns the
    // lock created most recently.
    Object operation = nc.beginOperation("test");
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    nc.endOperation(operation);
    assertFalse(lock.isHeld());
  }

  @Test
  public void permissions() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    assertTrue(nc.checkPermission(Manifest.permission.CAMERA));
    // A permission that was never granted checks as false.
    assertFalse(nc.checkPermission(Manifest.permission.RECORD_AUDIO));

    // requestPermission blocks until the result arrives, so it runs on another thread while this
    // thread pumps the main queue, where the request to the activity waits.
    FutureTask<Boolean> request = new FutureTask<>(() -> nc.requestPermission(Manifest.permission.RECORD_AUDIO));
    new Thread(request).start();
    ShadowActivity.PermissionsRequest asked;
    do {
      Thread.sleep(10);
      KDNativeContext.dispatchMainPump();
      asked = shadowOf(activity).getLastRequestedPermission();
    } while (asked == null || !asked.requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));
    // Giving the activity a granted result under the request's own code wakes the waiting thread
    // with true.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(request.get(5, TimeUnit.SECONDS));
    assertFalse(nc.requestPermission(Manifest.permission.CAMERA));

    // promisePermissions gives null on a context built from the application rather than an
    // activity.
    assertNull(new KDNativeContext(RuntimeEnvironment.getApplication()).promisePermissions(new String[] {Manifest.permission.CAMERA}));

    // A result that arrives while the waiting thread is about to wait still wakes it.
    KDNativeContext.FuturePermission future = new KDNativeContext.FuturePermission();
    FutureTask<Integer> waiting = new FutureTask<>(future::get);
    Thread waiter = new Thread(waiting);
    // Holding the future's monitor keeps the waiter BLOCKED on entering get. The result is
    // delivered under that lock, so get must find the stored result instead of waiting for a
    // notify that has already happened.
    synchronized (future) {
      waiter.start();
      while (waiter.getState() != Thread.State.BLOCKED) Thread.sleep(1);
      // Passing the future's own requestCode makes the result match this future.
      future.onRequestPermissionsResult(future.requestCode, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
    }
    assertEquals(PackageManager.PERMISSION_GRANTED, (int) waiting.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void languages() {
    LocaleList.setDefault(LocaleList.forLanguageTags("fr-FR,en-US,de"));
    // The user's list is filtered with its order kept: fr-FR and en-US stay, and de is dropped.
    assertArrayEquals(new String[] {"fr-FR", "en-US"}, nc.enumLanguages());
    nc.setPrimaryLanguageOverride("de");
    // The override set here is read back unchanged.
    assertEquals("de", nc.getPrimaryLanguageOverride());
  }

  @Test
  public void idleTimerAndVibration() {
    nc.kdSetIdleTimerState(false);
    assertFalse(nc.kdGetIdleTimerState());
    // Turning the idle timer off sets FLAG_KEEP_SCREEN_ON on the activity's window.
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    nc.kdSetIdleTimerState(true);
    assertTrue(nc.kdGetIdleTimerState());

    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    shadowOf(vibrator).setHasVibrator(false);
    // Vibration availability follows the vibrator's hasVibrator answer.
    assertFalse(nc.kdGetVibrateAvailability());
    shadowOf(vibrator).setHasVibrator(true);
    assertTrue(nc.kdGetVibrateAvailability());
  }

  @Test
  public void openURL() throws Exception {
    // A plain URL starts a view activity at once and is recorded as "url 1 0": request 1 with
    // result 0.
    nc.kdOpenURL(1, "https://example.com/page", null);
    assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
    assertEquals(Arrays.asList("url 1 0"), Engine.calls);

    String details = "https://play.google.com/store/apps/details?id=com.g5e";
    // Port 0 lets the system choose a free port. The server answers every path with a 302 to the
    // Play details page.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().add("Location", details);
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.start();
    try {
      // This URL is followed to its redirect on another thread, hence the await, and the started
      // activity shows the page the redirect leads to.
      nc.kdOpenURL(2, "http://localhost:" + server.getAddress().getPort() + "/play.google.com/g5e", null);
      await("url 2 0");
    } finally {
      server.stop(0);
    }
    assertEquals(details, shadowOf(activity).getNextStartedActivity().getDataString());
    // The toast is queued on the main dispatch queue, so it only shows after the pump.
    KDNativeContext.dispatchMainPump();
    assertEquals("Contacting Play Store…", ShadowToast.getTextOfLatestToast());

    // With activity checks on, a view intent that no activity resolves fails, and the engine is
    // given result 1.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    nc.kdOpenURL(3, "https://example.com/page", null);
    // Index 2 is the third recorded call, after "url 1 0" and "url 2 0".
    assertEquals("url 3 1", Engine.calls.get(2));
  }

  @Test
  public void display() {
    // The first query fills the display-metrics cache while the display still has its old size.
    nc.kdQueryAttrib_WIDTH();
    ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
    display.setRealWidth(2400);
    display.setRealHeight(1080);
    display.setXdpi(401.5f);
    display.setYdpi(403.2f);
    nc.onConfigurationChanged(null);
    // Two changes with the same new metrics give a single "display changed", so only an actual
    // change is reported.
    nc.onConfigurationChanged(null);
    assertEquals(Arrays.asList("display changed"), Engine.calls);
    assertEquals(2400, nc.kdQueryAttrib_WIDTH());
    assertEquals(1080, nc.kdQueryAttrib_HEIGHT());
    assertEquals(402, nc.kdQueryAttrib_DPI());
    // On the 2400 by 1080 display the safe area is {120, 0, 2160, 1080}, and 2160 is 2400 less
    // 240.
    assertArrayEquals(new int[] {120, 0, 2160, 1080}, nc.kdQueryAttrib_SAFEAREA());
  }

  @Test
  public void messageReportsOneResult() {
    String[] buttons = {"Yes", "No", "Later"};
    int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
    // Buttons are pressed in turn as positive, negative and neutral, and each press is recorded
    // with its index i.
    for (int i = 0; i < 3; ++i) {
      nc.kdShowMessage("Title", "Text", buttons, i);
      ShadowAlertDialog.getLatestAlertDialog().getButton(which[i]).performClick();
      idle();
    }
    nc.kdShowMessage("Title", "Text", buttons, 3);
    // Dismissing without pressing a button is recorded once, with -1.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    idle();
    assertEquals(Arrays.asList("message 0 0", "message 1 1", "message 2 2", "message 3 -1"), Engine.calls);
  }

  @Test
  public void assetDescriptor() throws Exception {
    // The asset is read through its file descriptor; a name that is not among the assets throws
    // FileNotFoundException.
    try (AssetFileDescriptor afd = nc.openAssetFd("hello.txt");
        FileInputStream in = afd.createInputStream()) {
      assertEquals("KD asset\n", new String(in.readAllBytes()));
    }
    assertThrows(FileNotFoundException.class, () -> nc.openAssetFd("missing.txt"));
  }
}
