package com.g5e;

/** An event source that hands each event to the engine until cancelled. */
public abstract class KDNativeDispatchSource {
  /**
   * Stops further events; each source undoes its own registration.
   */
  public abstract void cancel();

  /**
   * Called from a subclass callback once per event.
   */
  native void kdDispatchSourceNative(long data);
}
