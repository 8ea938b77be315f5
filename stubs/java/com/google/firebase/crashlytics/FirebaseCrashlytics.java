// Stand-in for Firebase Crashlytics, which is not served here: it keeps and logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
  private static final String TAG = "FirebaseCrashlytics";
  private static final FirebaseCrashlytics s_Instance = new FirebaseCrashlytics();

  /**
   * These public fields keep every call for tests to read; the real FirebaseCrashlytics exposes no
   * such fields.
   */
  public final List<String> logs = new ArrayList<>();
  public final List<Throwable> exceptions = new ArrayList<>();
  public final Map<String, String> keys = new HashMap<>();
  public String userId;

  public static FirebaseCrashlytics getInstance() {
    return s_Instance;
  }

  public void log(String msg) {
    Log.i(TAG, msg);
    logs.add(msg);
  }

  public void recordException(Throwable throwable) {
    Log.e(TAG, "recorded", throwable);
    exceptions.add(throwable);
  }

  public void setCustomKey(String key, String value) {
    Log.i(TAG, key + " = " + value);
    keys.put(key, value);
  }

  public void setUserId(String id) {
    Log.i(TAG, "user " + id);
    userId = id;
  }
}
