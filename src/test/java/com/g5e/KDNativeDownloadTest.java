/*
 * Tests KDNativeContext's file downloads against an in-process HTTP server, and its local
 * notifications, inside a Robolectric activity. The server serves a 200000-byte body and records
 * each request's Range header in order. It honours an open-ended Range with 206 and the remaining
 * bytes, and answers 404 for /missing. Two latches let a test hold a request inside the handler:
 * entered opens when a request arrives, and the reply waits until release is open. Tests start a
 * download with kdCreateDownload and poll kdQueryDownload until the destination path is no longer
 * listed.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Downloads from a local HTTP server that honours Range, and local notifications. */
@RunWith(RobolectricTestRunner.class)
public class KDNativeDownloadTest {
  final byte[] data = new byte[200000];
  /**
   * Range headers in the order the server saw them, with "null" for a request that had none;
   * filled by the server's handler and read by the test after the downloads end.
   */
  final List<String> ranges = new ArrayList<>();
  CountDownLatch entered = new CountDownLatch(1);
  /**
   * Starts open, so requests are answered at once unless a test swaps in a closed latch before
   * starting a download; the handler reads the field anew for each request.
   */
  CountDownLatch release = new CountDownLatch(0);
  HttpServer server;
  String url;
  String dest;
  KDNativeActivity activity;
  KDNativeContext nc;

  @Before
  public void start() throws Exception {
    // Bytes 100000 to 199999 become 7 and the first half stays 0, so any 150000-byte prefix of
    // data differs from 150000 zeros.
    Arrays.fill(data, 100000, data.length, (byte) 7);
    // Port 0 lets the system pick a free port, which is read back for url.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      entered.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(String.valueOf(range));
      // Strips every non-digit, so "bytes=150000-" gives 150000; only the open form bytes=N-
      // yields its start offset this way.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      if (exchange.getRequestURI().getPath().equals("/missing")) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        // From 150000 the reply is 206 with the last 50000 bytes; without a Range it is 200 with
        // all 200000.
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(data, from, data.length - from);
        }
      }
      exchange.close();
    });
    server.start();
    url = "http://localhost:" + server.getAddress().getPort() + "/file";
    activity = KDNativeActivityTest.launch(new Intent()).get();
    nc = activity.nativeContext;
    dest = new File(activity.getCacheDir(), "file").getPath();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Polls every 10 ms for about 5 seconds at most, until no download is registered for dest, then
   * fails if one still is.
   */
  void awaitEnd() throws InterruptedException {
    for (int i = 0; i < 500 && nc.kdQueryDownload(dest) != null; ++i) {
      Thread.sleep(10);
    }
    assertNull(nc.kdQueryDownload(dest));
  }

  @Test
  public void download() throws Exception {
    // Closed before the download starts, so the request waits in the handler while the test checks
    // the running state.
    release = new CountDownLatch(1);
    KDNativeDownload download = nc.kdCreateDownload(url, dest, false);
    entered.await();
    assertSame(download, nc.kdQueryDownload(dest));
    // The download holds a wake lock while its request is in flight and releases it once it ends.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    release.countDown();
    awaitEnd();
    assertArrayEquals(data, Files.readAllBytes(new File(dest).toPath()));
    assertFalse(lock.isHeld());
  }

  @Test
  public void resumeResetAndMissing() throws Exception {
    // A 150000-byte copy of data's start, so with false the download asks for bytes=150000- and
    // appends the last 50000 bytes.
    Files.write(new File(dest).toPath(), Arrays.copyOf(data, 150000));
    nc.kdCreateDownload(url, dest, false);
    awaitEnd();
    assertArrayEquals(data, Files.readAllBytes(new File(dest).toPath()));

    // Resuming over these zeros would leave bytes 100000 to 149999 as 0 instead of 7, so a
    // matching file shows that true fetches the whole body again, sending no Range.
    Files.write(new File(dest).toPath(), new byte[150000]);
    nc.kdCreateDownload(url, dest, true);
    awaitEnd();
    assertArrayEquals(data, Files.readAllBytes(new File(dest).toPath()));

    // This request also sends no Range; only that the download ends is checked, not the file.
    nc.kdCreateDownload(url.replace("file", "missing"), dest, true);
    awaitEnd();
    assertEquals(Arrays.asList("bytes=150000-", "null", "null"), ranges);
  }

  @Test
  public void notifications() {
    KDNativeNotification notification = nc.kdCreateNotification(1);
    long now = System.currentTimeMillis();
    // Two alarms, one and two minutes ahead of wall-clock time.
    notification.schedule(now + 60000, "First", "one");
    notification.schedule(now + 120000, "Second", "two");
    assertEquals(2, nc.kdQueryScheduledNotifications().length);

    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
    // Firing the alarm and then idling the main looper delivers it, which posts the first
    // notification.
    alarms.fireAlarm(first);
    shadowOf(Looper.getMainLooper()).idle();

    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification posted = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("First", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("one", posted.extras.getString(Notification.EXTRA_TEXT));
    // Tapping the notification opens KDNativeActivity with the title passed as an extra.
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(KDNativeActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("First", tap.getStringExtra("KD_NOTIFICATION_TITLE"));
    // Each scheduled entry is a String array whose element 1 is the title; only the unfired one
    // remains.
    Object[] left = nc.kdQueryScheduledNotifications();
    assertEquals(1, left.length);
    assertEquals("Second", ((String[]) left[0])[1]);
  }
}
