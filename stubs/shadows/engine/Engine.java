// Stand-in for the native engine (C code behind JNI), which is not rebuilt here. Its Robolectric
// shadows implement com.g5e's native methods: they keep what the engine is handed, for tests and
// the start command to read, and print each call.
package engine;

import android.view.Surface;

import com.g5e.KDNativeStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

public class Engine {
  /** The environment the engine was handed by kdSetenvNative. */
  public static final Map<String, String> env = Collections.synchronizedMap(new LinkedHashMap<>());
  /** Every other call, in order, as text. */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  /** Store requests handed to onRequestStateChanged. */
  public static final List<KDNativeStore.Request> requests = Collections.synchronizedList(new ArrayList<>());
  /** Asset streams whose descriptors were handed on, kept open until the descriptor's new owner closes it. */
  private static final List<FileInputStream> assets = new ArrayList<>();

  static void call(String text) {
    System.out.println("engine: " + text);
    calls.add(text);
  }

  @Implements(className = "com.g5e.KDNativeContext")
  public static class NativeContext {
    @Implementation
    protected int kdSetenvNative(String name, String value) {
      System.out.println("engine: setenv " + name + "=" + value);
      env.put(name, value);
      return 0;
    }

    @Implementation
    protected void kdInitNative() {
      call("init");
    }

    @Implementation
    protected void kdShutdownNative() {
      call("shutdown");
    }

    @Implementation
    protected void kdDisplayChanged() {
      call("display changed");
    }

    @Implementation
    protected void kdOpenURL_done(long req, int result) {
      call("url " + req + " " + result);
    }

    @Implementation
    protected void kdShowMessageNative(long req, int button) {
      call("message " + req + " " + button);
    }

    /** Opens the asset under src/main/assets; range gets its offset and length. */
    @Implementation
    protected int kdOpenAssetFd(String path, long[] range) throws ReflectiveOperationException {
      File file = new File("src/main/assets", path);
      try {
        FileInputStream in = new FileInputStream(file);
        assets.add(in);
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        range[0] = 0;
        range[1] = file.length();
        return fd.getInt(in.getFD());
      } catch (IOException e) {
        return -1;
      }
    }
  }

  @Implements(className = "com.g5e.KDDispatchQueue$NativeWorkItem")
  public static class NativeWorkItem {
    @Implementation
    protected static void kdDispatchNative(long context, long callback) {
      call("work " + context + " " + callback + " priority " + Thread.currentThread().getPriority());
    }
  }

  @Implements(className = "com.g5e.KDNativeDispatchSource")
  public static class DispatchSource {
    @Implementation
    protected void kdDispatchSourceNative(long data) {
      call("source " + data);
    }
  }

  @Implements(KDNativeStore.Context.class)
  public static class StoreContext {
    @Implementation
    protected void kdRequestStateChangedNative(long context, KDNativeStore.Request request) {
      call("request " + context + " " + request.GetProductID() + " " + request.GetState());
      requests.add(request);
    }
  }

  @Implements(className = "com.g5e.KDNativeWindow")
  public static class Window extends ShadowSurfaceView {
    @Implementation
    protected void kdSurfaceChangedNative(long context, Surface surface) {
      call("surface " + context + " " + (surface != null));
    }
  }

  @Implements(className = "com.g5e.KDNativeVideoWindow")
  public static class VideoWindow extends ShadowSurfaceView {
    @Implementation
    protected void kdVideoDoneNative(long context) {
      call("video done " + context);
    }
  }
}
