/*
 * Bridges a native engine to the Android host. start() first pushes app, activity and device facts
 * to native code as environment variables through kdSetenvNative, then calls kdInitNative. Native
 * code calls back in to schedule work on the main queue or on one of five prioritized executors,
 * create windows, stores, downloads and event sources, open URLs, show dialogs and query the
 * display. Activity callbacks for results, new intents and permission results are fanned out to
 * the listener sets. The cutout cached by onConfigurationChanged feeds the safe-area query.
 */
package com.g5e;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class KDNativeContext {
  /**
   * Work queued here runs only when dispatchMainPump calls run(); promisePermissions and the toast
   * in kdOpenURL_market use it too.
   */
  public static final KDDispatchQueue dispatchMainQueue = new KDDispatchQueue();

  static final int KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK = 0;
  static final int KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE = 1;
  static final int KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS = 2;

  /**
   * Indexed directly by the queue number native code passes to the dispatchGlobal methods, so
   * valid queues are 0 to 4 and the order of entries is part of that contract.
   */
  static final ScheduledExecutorService[] dispatchExecutors = {
    new KDDispatchExecutor(Thread.MAX_PRIORITY, false),
    new KDDispatchExecutor(Thread.NORM_PRIORITY, false),
    new KDDispatchExecutor(3, false),
    new KDDispatchExecutor(2, true),
    new KDDispatchExecutor(Thread.MIN_PRIORITY, false),
  };

  /**
   * The environment must be filled before the native side starts, so init() runs first. Checked
   * exceptions are wrapped in Error; an Error thrown by init, such as an unreadable OBB path, is
   * not caught by the Exception handler and propagates unchanged, so kdInitNative never runs.
   */
  public void start() {
    try {
      init();

    } catch (Exception e) {
      throw new Error(e);
    }

    kdInitNative();
  }

  public void stop() {
    kdShutdownNative();
  }

  /**
   * Returns the acquired partial wake lock as an opaque handle; the caller must hand that same
   * object to endOperation to release it.
   */
  Object beginOperation(String tag) {
    PowerManager pm = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    wl.acquire();
    return wl;
  }

  boolean checkPermission(String name) {
    return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(m_Context, name);
  }

  /**
   * The delay is in nanoseconds and the native context/callback pair is wrapped in a work item run
   * on the chosen executor.
   */
  static void dispatchGlobalAfter(int queue, long nanoseconds, long context, long callback) {
    dispatchExecutors[queue].schedule(
        KDDispatchQueue.NativeWorkItem.create(context, callback),
        nanoseconds,
        TimeUnit.NANOSECONDS);
  }

  static void dispatchGlobalAsync(int queue, long context, long callback) {
    dispatchExecutors[queue].execute(
        KDDispatchQueue.NativeWorkItem.create(context, callback));
  }

  static void dispatchMainAsync(long context, long callback) {
    dispatchMainQueue.enqueue(
        KDDispatchQueue.NativeWorkItem.create(context, callback));
  }

  /**
   * Drains the main queue on the calling thread; queued items do nothing until this is called.
   */
  static void dispatchMainPump() {
    dispatchMainQueue.run();
  }

  /**
   * Returns null for an unknown type, and for the network source when ACCESS_NETWORK_STATE is not
   * granted, so callers must handle null.
   */
  KDNativeDispatchSource dispatchSourceCreate(int type) {
    switch (type) {
      case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK:
        return new KDDisplayLinkSource(m_Context);
      case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE:
        return new KDMemoryPressureSource(m_Context);
      case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS:
        if (!checkPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
          return null;
        }
        return new KDNetworkStatusSource(m_Context);
    }
    return null;
  }

  /**
   * Expects the object returned by beginOperation; any other type fails the cast.
   */
  void endOperation(Object op) {
    PowerManager.WakeLock wl = (PowerManager.WakeLock) op;
    wl.release();
  }

  /**
   * Keeps the user's preference order and adds each user tag once, but only when some manifest
   * locale matches it. The added tag is the user's locale, not the manifest's. An empty user list
   * yields an empty array.
   */
  String[] enumLanguages() {
    String[] acceptLanguages = enumUserLanguages();
    String[] manifestLanguages = enumManifestLanguages();

    List<String> result = new LinkedList<String>();

    for (int i = 0; i != acceptLanguages.length; ++i) {
      Locale userLocale = KDUtils.parseLocale(acceptLanguages[i]);

      for (int j = 0; j != manifestLanguages.length; ++j) {
        Locale manifestLocale = KDUtils.parseLocale(manifestLanguages[j]);

        if (KDUtils.localeMatches(manifestLocale, userLocale)) {
          String lang = KDUtils.toLanguageTag(userLocale);
          if (!result.contains(lang)) {
            result.add(lang);
          }
        }
      }
    }

    return result.toArray(new String[0]);
  }

  /**
   * Splits the KD_LOCALE_LIST meta-data on commas without trimming, so entries must be written
   * without spaces.
   */
  String[] enumManifestLanguages() {
    String languages = KDUtils.getMetaData(m_Context, "KD_LOCALE_LIST");
    return languages.split(",");
  }

  /**
   * On API 24 and later this is the full ordered preference list; older devices report only the
   * default locale.
   */
  String[] enumUserLanguages() {
    String[] result;

    if (Build.VERSION.SDK_INT >= 24) {
      result = LocaleList.getAdjustedDefault().toLanguageTags().split(",");
    } else {
      result = new String[] {KDUtils.toLanguageTag(Locale.getDefault())};
    }

    return result;
  }

  /**
   * Null when the context is not an Activity; the idle-timer methods below dereference it directly
   * and so expect an Activity.
   */
  public Activity getActivity() {
    if (m_Context instanceof Activity) {
      return (Activity) m_Context;
    }
    return null;
  }

  String getPrimaryLanguageOverride() {
    return KDNativeApplication.getLanguageOverride(m_Context);
  }

  KDNativeDownload kdCreateDownload(String src, String dest, boolean reset) {
    return KDNativeDownload.create(this, src, dest, reset);
  }

  KDNativeNotification kdCreateNotification(long context) {
    return new KDNativeNotification(m_Context, context);
  }

  /**
   * The first matching package-name substring picks the store class, so the order of these checks
   * matters; anything unmatched uses the default store class. The declared exceptions come from
   * the store being built from a class.
   */
  KDNativeStore kdCreateStore(long context, String name) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    String packageName = m_Context.getPackageName();
    if (packageName.contains(".amzn")) {
      return new KDNativeStore(this, context, com.g5e.amzn.KDStore.class);
    }
    if (packageName.contains(".onestore")) {
      return new KDNativeStore(this, context, com.g5e.onestore.KDStore.class);
    }
    if (packageName.contains(".samsung")) {
      return new KDNativeStore(this, context, com.g5e.samsung.KDStore.class);
    }
    if (packageName.contains(".huawei")) {
      return new KDNativeStore(this, context, com.g5e.huawei.KDStore.class);
    }
    return new KDNativeStore(this, context, com.g5e.google.KDStore.class);
  }

  static Class<?> kdGetClass(String name) throws ClassNotFoundException {
    return Class.forName(name);
  }

  KDNativeVideoWindow kdCreateVideoWindow(long context) {
    return new KDNativeVideoWindow(this, context);
  }

  KDNativeWebWindow kdCreateWebWindow(long context, int x, int y, String url) {
    return new KDNativeWebWindow(m_Context, context, x, y, url);
  }

  KDNativeWindow kdCreateWindow(long context) {
    return new KDNativeWindow(m_Context, context);
  }

  /**
   * Reads the keep-screen-on window flag that kdSetIdleTimerState sets and clears.
   */
  boolean kdGetIdleTimerState() {
    final WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
    // True means the idle timer is on, so the screen may sleep.
    return (attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
  }

  boolean kdGetVibrateAvailability() {
    Vibrator vib = (Vibrator) m_Context.getSystemService(Context.VIBRATOR_SERVICE);
    return vib.hasVibrator();
  }

  /**
   * http(s) links to the two store hosts go through the market path, which may follow redirects.
   * Any exception there, such as a malformed URL, falls through to a plain view intent, which
   * reports the outcome through kdOpenURL_done.
   */
  void kdOpenURL(long req, String src, String dst) {
    try {
      if (src.startsWith("http")) {
        if (src.contains("play.google.com")) {
          kdOpenURL_market(req, src, "Play Store");
          return;
        }

        if (src.contains("amazon.com")) {
          kdOpenURL_market(req, src, "Amazon Appstore");
          return;
        }
      }
    } catch (Exception se) {
    }

    kdOpenURL_generic(req, src);
  }

  /**
   * The cast applies to the float sum before the integer halving: xdpi 400.5 and ydpi 401.5 give
   * 802 / 2 = 401.
   */
  int kdQueryAttrib_DPI() {
    DisplayMetrics display = KDUtils.getDisplayMetrics(m_Context);
    return (int) (display.xdpi + display.ydpi) / 2;
  }

  int kdQueryAttrib_HEIGHT() {
    return KDUtils.getDisplayMetrics(m_Context).heightPixels;
  }

  @SuppressLint("NewApi")
  int[] kdQueryAttrib_SAFEAREA() {
    DisplayMetrics display = KDUtils.getDisplayMetrics(m_Context);

    int[] insets = new int[] {0, 0, display.widthPixels, display.heightPixels};

    // cutout may be missing or unsupported; fall back to an aspect-ratio estimate
    try {
      // A null m_DisplayCutout, which is the case until onConfigurationChanged reads one, or an
      // API without DisplayCutout, throws here and lands in the estimate below.
      insets[0] += m_DisplayCutout.getSafeInsetLeft();
      insets[1] += m_DisplayCutout.getSafeInsetTop();
      insets[2] -= m_DisplayCutout.getSafeInsetRight() + m_DisplayCutout.getSafeInsetLeft();
      insets[3] -= m_DisplayCutout.getSafeInsetBottom() + m_DisplayCutout.getSafeInsetTop();
    } catch (Throwable e) {
      final int ratio_w = 16;
      final int ratio_h = 9;

      int longSide = Math.max(display.widthPixels, display.heightPixels);
      int shortSide = Math.min(display.widthPixels, display.heightPixels);

      // Trims a quarter of the length beyond 16:9 from each end of the long side. For 2400x1080:
      // 1080*16/9 = 1920, 2400 - 1920 = 480, 480 / 4 = 120, giving {120, 0, 2160, 1080}; a 16:9 or
      // wider-short screen gives 0.
      int offset = Math.max(0, longSide - shortSide * ratio_w / ratio_h) / 4;

      if (display.widthPixels > display.heightPixels) {
        insets[0] += offset;
        insets[2] -= offset + offset;
      } else {
        insets[1] += offset;
        insets[3] -= offset + offset;
      }
    }

    return insets;
  }

  int kdQueryAttrib_WIDTH() {
    return KDUtils.getDisplayMetrics(m_Context).widthPixels;
  }

  KDNativeDownload kdQueryDownload(String dest) {
    return KDNativeDownload.query(this, dest);
  }

  Object[] kdQueryScheduledNotifications() {
    return KDNativeNotification.queryScheduledNotifications(m_Context);
  }

  /**
   * true clears keep-screen-on so the device may sleep; false sets it.
   */
  void kdSetIdleTimerState(boolean enable) {
    if (enable) {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Each non-null value is passed as its toString() text under its key; null values are skipped.
   */
  void kdSetenvBundle(Bundle bundle) {
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value != null) {
        String text = value.toString();
        if (text != null) {
          kdSetenvNative(key, text);
        }
      }
    }
  }

  /**
   * Button indices reach native as 0, 1, 2 for positive, negative and neutral, because those
   * constants are -1, -2, -3 and the value is -(which + 1). Dismissal without a button reports -1.
   */
  void kdShowMessage(String title, String text, String[] buttons, final long req) {
    // shared by the click and dismiss handlers so only one result is reported
    final boolean[] answered = {false};

    final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (answered[0]) {
          return;
        }
        // Marking answered before dismiss() matters because dismiss() fires the dismiss listener,
        // which would otherwise report -1 as well.
        kdShowMessageNative(req, -(which + 1));
        answered[0] = true;
        dialog.dismiss();
      }
    };

    AlertDialog dlg = new AlertDialog.Builder(m_Context).create();
    dlg.setTitle(title);
    dlg.setMessage(text);
    dlg.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface d) {
            if (answered[0]) {
              return;
            }
            kdShowMessageNative(req, -1);
            answered[0] = true;
          }
        });

    // At most three buttons are shown; extra entries are ignored and null or empty shows a dialog
    // with no buttons.
    if (buttons != null) {
      if (buttons.length > 0) {
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, buttons[0], buttonListener);
      }
      if (buttons.length > 1) {
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, buttons[1], buttonListener);
      }
      if (buttons.length > 2) {
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, buttons[2], buttonListener);
      }
    }

    dlg.show();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Iterator<OnResultListener> lit = onResultListeners.iterator();
    while (lit.hasNext()) {
      lit.next().onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Captures the old cutout and metrics, refreshes both, and calls kdDisplayChanged only when
   * width, height or cutout differ, for example after rotating 1080x2400 to 2400x1080.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    DisplayCutout oldCutout = m_DisplayCutout;

    // Once a cutout is cached, calls with a configuration return here; a call with null
    // configuration still refreshes.
    if (m_DisplayCutout != null && newConfig != null) {
      return;
    }

    // Root insets exist only after the view is attached; when they are null the cached cutout is
    // kept.
    if (Build.VERSION.SDK_INT >= 28) {
      View view = activity.getWindow().getDecorView();
      WindowInsets insets = view.getRootWindowInsets();

      if (insets != null) {
        m_DisplayCutout = insets.getDisplayCutout();
      }
    }

    DisplayCutout newCutout = m_DisplayCutout;

    DisplayMetrics oldMetrics = KDUtils.getDisplayMetrics(m_Context);
    KDUtils.updateDisplayMetrics(m_Context);
    DisplayMetrics newMetrics = KDUtils.getDisplayMetrics(m_Context);

    // Cutouts count as equal when both are null or the old one equals the new one.
    if (oldMetrics.widthPixels == newMetrics.widthPixels
        && oldMetrics.heightPixels == newMetrics.heightPixels
        && (oldCutout == newCutout || (oldCutout != null && oldCutout.equals(newCutout)))) {
      return;
    }

    kdDisplayChanged();
  }

  public void onNewIntent(Activity activity, Intent intent) {
    Iterator<OnNewIntentListener> lit = onNewIntentListeners.iterator();
    while (lit.hasNext()) {
      lit.next().onNewIntent(activity, intent);
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Iterator<ActivityCompat.OnRequestPermissionsResultCallback> lit = onPermissionsResultListeners.iterator();
    while (lit.hasNext()) {
      lit.next().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Native code returns a descriptor and fills range with the start offset and length of the asset
   * inside it; -1 means it was not found.
   */
  AssetFileDescriptor openAssetFd(String path) throws FileNotFoundException {
    long[] range = new long[2];
    int fd = kdOpenAssetFd(path, range);

    if (-1 == fd) {
      throw new FileNotFoundException("Asset file: " + path);
    }

    // adoptFd takes ownership of the descriptor, so closing the AssetFileDescriptor closes it.
    ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);

    return new AssetFileDescriptor(pfd, range[0], range[1]);
  }

  /**
   * Returns false without an Activity. On the main looper thread it also returns false without
   * waiting; elsewhere it blocks in get() until the matching result is delivered.
   */
  boolean requestPermission(String name) throws InterruptedException, ExecutionException {
    Future<Integer> f = promisePermissions(new String[] {name});
    if (f == null) {
      return false;
    }

    if (Looper.myLooper() == Looper.getMainLooper()) {
      return false;
    }

    return f.get() == PackageManager.PERMISSION_GRANTED;
  }

  void setPrimaryLanguageOverride(String lang) {
    KDNativeApplication.setLanguageOverride(m_Context, lang);
  }

  public KDNativeContext(Context ctx) {
    m_Context = ctx;
  }

  private final Context m_Context;
  private DisplayCutout m_DisplayCutout;

  /**
   * HashSets iterated by the forwarding methods above; changing them during that iteration would
   * throw ConcurrentModificationException, which is why promisePermissions removes its entry
   * through the main queue.
   */
  public final Set<OnNewIntentListener> onNewIntentListeners = new HashSet<OnNewIntentListener>();
  public final Set<OnResultListener> onResultListeners = new HashSet<OnResultListener>();
  public final Set<ActivityCompat.OnRequestPermissionsResultCallback> onPermissionsResultListeners = new HashSet<ActivityCompat.OnRequestPermissionsResultCallback>();

  public Runnable onMainLayoutAdded;
  public Runnable onMainLayoutRemoved;

  /**
   * A one-shot future completed by the permission result carrying its request code; it cannot be
   * cancelled.
   */
  static class FuturePermission implements Future<Integer>, ActivityCompat.OnRequestPermissionsResultCallback {
    private static int lastRequestCode = 0xC0DE;

    final int requestCode;

    /**
     * The static counter is bumped under the class lock so concurrent requests get distinct codes,
     * each one above the last.
     */
    public FuturePermission() {
      synchronized (FuturePermission.class) {
        this.requestCode = ++lastRequestCode;
      }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return isCancelled();
    }

    @Override
    public Integer get() throws InterruptedException {
      synchronized (this) {
        while (!isDone()) {
          wait();
        }
      }
      return mResult;
    }

    @Override
    public Integer get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
      synchronized (this) {
        while (!isDone()) {
          wait(unit.toMillis(timeout));
          if (timeout > 0 && !isDone()) {
            throw new TimeoutException();
          }
        }
      }
      return mResult;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      // The result is null until a matching permission result arrives; it is volatile so the read
      // after the lock sees the stored value.
      return mResult != null;
    }

    private volatile Integer mResult;

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
      // Every registered future receives every permission result, so each ignores codes other than
      // its own.
      if (requestCode != this.requestCode) {
        return;
      }

      synchronized (this) {
        // Granted only when every requested permission was granted; notifyAll wakes all threads
        // blocked in get().
        mResult =
            KDUtils.allGranted(grantResults) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        notifyAll();
      }
    }
  }

  public interface OnNewIntentListener {
    void onNewIntent(Activity activity, Intent intent);
  }

  public interface OnResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
  }

  /**
   * Returns immediately with a pending future, or null when the context is not an Activity.
   * Registration and the system request run later from the main queue.
   */
  public Future<Integer> promisePermissions(String[] names) {
    final Activity activity = getActivity();

    if (activity == null) {
      return null;
    }

    final FuturePermission res = new FuturePermission() {
      @Override
      public void onRequestPermissionsResult(
          int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removal is deferred to the main queue because this callback runs inside
        // onRequestPermissionsResult's iteration over the same set.
        if (isDone()) {
          final FuturePermission self = this;
          KDNativeContext.dispatchMainQueue.enqueue(
              new Runnable() {
                @Override
                public void run() {
                  onPermissionsResultListeners.remove(self);
                }
              });
        }
      }
    };

    dispatchMainQueue.enqueue(
        () -> {
          onPermissionsResultListeners.add(res);
          ActivityCompat.requestPermissions(activity, names, res.requestCode);
        });
    return res;
  }

  /**
   * Fills the native environment from application meta-data, then the launching activity's
   * meta-data, then the intent extras, before adding paths, IDs and device details.
   */
  private void init() throws PackageManager.NameNotFoundException {
    {
      String applicationId = m_Context.getPackageName();

      PackageManager pm = m_Context.getPackageManager();

      {
        ApplicationInfo ai =
            pm.getApplicationInfo(applicationId, PackageManager.GET_META_DATA);

        Bundle metaData = ai.metaData;

        if (metaData != null) {
          kdSetenvBundle(metaData);
        }
      }

      Intent intent = null;

      if (m_Context instanceof Activity) {
        intent = ((Activity) m_Context).getIntent();
      }

      if (intent != null) {
        ActivityInfo ai =
            pm.getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);

        Bundle metaData = ai.metaData;

        if (metaData != null) {
          kdSetenvBundle(metaData);
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
          kdSetenvBundle(extras);

          // An OBB path named in the extras must be readable, or start fails with an Error before
          // native init.
          if (extras.containsKey("KD_OBB_PATH")) {
            String obbPath = extras.get("KD_OBB_PATH").toString();
            if (!new File(obbPath).canRead()) {
              throw new Error("can't read " + obbPath);
            }
          }

          if (extras.containsKey("KD_OBB_PATCH_PATH")) {
            String obbPath = extras.get("KD_OBB_PATCH_PATH").toString();
            if (!new File(obbPath).canRead()) {
              throw new Error("can't read " + obbPath);
            }
          }
        }
      }
    }

    kdSetenvNative("KD_APK_PATH", m_Context.getApplicationInfo().sourceDir);

    // Split APKs are exposed as KD_APK_SPLIT_PATH0, KD_APK_SPLIT_PATH1 and so on, in array order.
    if (Build.VERSION.SDK_INT >= 21) {
      String[] splitPaths = m_Context.getApplicationInfo().splitSourceDirs;
      if (splitPaths != null) {
        for (int i = 0; i != splitPaths.length; ++i) {
          kdSetenvNative("KD_APK_SPLIT_PATH" + i, splitPaths[i]);
        }
      }
    }

    kdSetenvNative("KD_APP_PATH", m_Context.getApplicationInfo().nativeLibraryDir);

    kdSetenvNative("KD_TMP_PATH", KDUtils.getTmpPath(m_Context));
    kdSetenvNative("KD_DATA_PATH", KDUtils.getDataPath(m_Context));
    kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getLocalDataPath(m_Context));
    kdSetenvNative("KD_CACHE_PATH", KDUtils.getCachePath(m_Context));

    kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
    kdSetenvNative("KD_JAR_VERSION", " JAR v1 (Sep 09 2022 12:11:03)");

    kdSetenvNative("KD_UDID", KDUtils.getDeviceId(m_Context));

    {
      String cpu_abi = "<unknown>";

      // The first supported ABI is the most preferred one on API 21 and later.
      if (Build.VERSION.SDK_INT >= 21) {
        cpu_abi = Build.SUPPORTED_ABIS[0];
      } else {
        cpu_abi = Build.CPU_ABI;
      }

      kdSetenvNative(
          "KD_ATTRIB_PLATFORM",
          "Android ("
              + Build.MANUFACTURER
              + "; "
              + Build.MODEL
              + "; "
              + Build.BOARD
              + "; "
              + cpu_abi
              + ") v"
              + Build.VERSION.RELEASE);
    }

    {
      // Uses the secure setting first and the system setting second; COMPUTERNAME is set only when
      // either has a value.
      String bluetooth_name =
          Settings.Secure.getString(m_Context.getContentResolver(), "bluetooth_name");

      if (null == bluetooth_name) {
        bluetooth_name = Settings.System.getString(m_Context.getContentResolver(), "bluetooth_name");
      }

      if (null != bluetooth_name) {
        kdSetenvNative("COMPUTERNAME", bluetooth_name);
      }
    }
  }

  private native void kdDisplayChanged();

  private native void kdInitNative();

  private native int kdOpenAssetFd(String path, long[] range);

  private native void kdOpenURL_done(long req, int result);

  /**
   * Reports 0 to native after starting the view activity, or 1 if building or starting it throws.
   */
  private void kdOpenURL_generic(final long req, final String src) {
    try {
      Intent intent = KDUtils.viewIntent(src);
      m_Context.startActivity(intent);
      kdOpenURL_done(req, 0);
    } catch (Throwable t) {
      t.printStackTrace();
      kdOpenURL_done(req, 1);
    }
  }

  private void kdOpenURL_market(final long req, final String src, final String application)
      throws IOException {
    // Direct store detail links open at once with no network request.
    if (src.startsWith("http://play.google.com/store/apps/details?")
        || src.startsWith("http://www.amazon.com/gp/mas/dl/android?")
        || src.startsWith("https://play.google.com/store/apps/details?")
        || src.startsWith("https://www.amazon.com/gp/mas/dl/android?")) {
      kdOpenURL_generic(req, src);
      return;
    }

    // check HTTP 302 Object moved (FOUND)
    final HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
    // Redirects are not followed automatically so each Location can be checked against the
    // direct-link prefixes by the recursive call.
    connection.setInstanceFollowRedirects(false);

    if (Build.VERSION.SDK_INT != 25)
    {
      dispatchMainQueue.enqueue(
          () -> {
            Toast.makeText(
                    m_Context,
                    String.format(KDUtils.getLocalized("contacting_%s"), application),
                    Toast.LENGTH_SHORT)
                .show();
          });
    }

    // The request runs off the calling thread. A 301 or 302 recurses with the Location header, and
    // any other response or error opens the last URL with a view intent, so every path ends in
    // kdOpenURL_done.
    AsyncTask.execute(
        new Runnable() {
          public void run() {
            String url = connection.getURL().toString();

            try {
              if (connection.getResponseCode() == 301 || connection.getResponseCode() == 302) {
                // redirect
                url = connection.getHeaderField("Location");
                kdOpenURL_market(req, url, application);
              } else {
                kdOpenURL_generic(req, url);
              }
            } catch (Throwable t) {
              kdOpenURL_generic(req, url);
            } finally {
              connection.disconnect();
            }
          }
        });
  }

  private native int kdSetenvNative(String name, String value);

  private native void kdShowMessageNative(long req, int button);

  private native void kdShutdownNative();
}
