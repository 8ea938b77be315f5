package com.g5e;

/** An OpenKODE error code thrown back to the engine. */
public class KDNativeError extends RuntimeException {
  public final int error;

  public KDNativeError(int error) {
    // The engine reads the code from error; the message only shows it.
    super("KD error " + error);
    this.error = error;
  }
}
