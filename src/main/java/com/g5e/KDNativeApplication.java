/*
 * Keeps the application context in a static field on create, and stores an optional language
 * override under KD_LANGUAGE_OVERRIDE in the private preferences file "KDNativeApplication". A
 * missing override reads as null.
 */
package com.g5e;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class KDNativeApplication extends Application {
  /** The application context, read where no other context is at hand (KDUtils.getLocalized). */
  static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
  }

  static String getLanguageOverride(Context ctx) {
    return getPreferences(ctx).getString("KD_LANGUAGE_OVERRIDE", null);
  }

  static void setLanguageOverride(Context ctx, String lang) {
    // apply writes to disk later, but reads in this process see the new value at once.
    getPreferences(ctx).edit().putString("KD_LANGUAGE_OVERRIDE", lang).apply();
  }

  private static SharedPreferences getPreferences(Context ctx) {
    return ctx.getSharedPreferences("KDNativeApplication", Context.MODE_PRIVATE);
  }
}
