/*
 * Checks that CrashReporter hands logs, custom keys, the user ID and script errors to the
 * FirebaseCrashlytics instance, and that close turns it off.
 */
package com.g5e.crashreport;

import static org.junit.Assert.*;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
  @Test
  public void reportsUntilClosed() {
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    CrashReporter.init();
    assertFalse(CrashReporter.isInitializationFailed());
    CrashReporter.log("level 3");
    CrashReporter.setKeyValue("build", "42");
    CrashReporter.setUserID("player");
    // The three arrays run in parallel, one frame per index: function, file and line.
    CrashReporter.reportException("boom", new String[] {"update", "draw"}, new String[] {"a.lua", "b.lua"}, new int[] {7, 9});

    assertEquals("level 3", crashlytics.logs.get(0));
    assertEquals("42", crashlytics.keys.get("build"));
    assertEquals("player", crashlytics.userId);
    Throwable reported = crashlytics.exceptions.get(0);
    assertEquals("boom", reported.getMessage());
    // Frame 1 comes from the second entry of each array: draw, b.lua and 9.
    StackTraceElement second = reported.getStackTrace()[1];
    assertEquals("Script.draw(b.lua:9)", second.toString());

    CrashReporter.close();
    assertTrue(CrashReporter.isInitializationFailed());
    // Dropped after close, so the log still holds one entry.
    CrashReporter.log("after close");
    assertEquals(1, crashlytics.logs.size());
  }
}
