package com.g5e;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class KDUtils {
  private static DisplayMetrics s_DisplayMetrics;

  /** Parses a language tag such as "en-US"; "en_US" is read the same way. */
  static Locale parseLocale(String tag) {
    // Surrounding space is trimmed first, so " en_US " gives en-US.
    return Locale.forLanguageTag(tag.trim().replace('_', '-'));
  }

  /** A manifest locale matches a user locale of its language, and of its country when it names one. */
  static boolean localeMatches(Locale manifestLocale, Locale userLocale) {
    // For example, "en" matches en-GB, but "en-US" does not match en-GB.
    return manifestLocale.getLanguage().equals(userLocale.getLanguage())
        && (manifestLocale.getCountry().isEmpty()
            || manifestLocale.getCountry().equals(userLocale.getCountry()));
  }

  static String toLanguageTag(Locale locale) {
    return locale.toLanguageTag();
  }

  static DisplayMetrics getDisplayMetrics(Context context) {
    // Read once, then kept until updateDisplayMetrics replaces it.
    if (s_DisplayMetrics == null) {
      updateDisplayMetrics(context);
    }
    return s_DisplayMetrics;
  }

  static String getCachePath(Context context) {
    return context.getCacheDir().getAbsolutePath();
  }

  static String getLocalDataPath(Context context) {
    // getDir creates the directory on first use.
    return context.getDir("localdata", Context.MODE_PRIVATE).getAbsolutePath();
  }

  static String getTmpPath(Context context) {
    return context.getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath();
  }

  static String getDataPath(Context context) {
    return context.getFilesDir().getAbsolutePath();
  }

  /** The application meta-data value under name, or null. */
  public static String getMetaData(Context context, String name) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      // metaData is null when the manifest has none. getString also gives null for a value that is
      // not a string.
      return metaData == null ? null : metaData.getString(name);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  static Intent viewIntent(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  /** Reads the display's real size into a new cache object, so earlier results keep their values. */
  static void updateDisplayMetrics(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Real metrics include the system bars, so this is the whole display.
    wm.getDefaultDisplay().getRealMetrics(metrics);
    s_DisplayMetrics = metrics;
  }

  /** True when there are results and all are granted; a cancelled request has none. */
  static boolean allGranted(int[] grantResults) {
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    // An empty array gives false, even though the loop found nothing denied.
    return grantResults.length > 0;
  }

  /** The string resource named by key, with the characters a resource name cannot hold left out. */
  static String getLocalized(String key) {
    Context context = KDNativeApplication.context;
    int id = context.getResources()
        .getIdentifier(key.replaceAll("\\W", ""), "string", context.getPackageName());
    return context.getString(id);
  }
}
