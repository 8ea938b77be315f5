/*
 * Registers a default-network callback with the connectivity manager and hands each available
 * event to the engine as 1 and each lost event as 0. cancel unregisters the callback.
 */
package com.g5e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/** Network status: hands 1 when a default network is available and 0 when it is lost. */
class KDNetworkStatusSource extends KDNativeDispatchSource {
  private final ConnectivityManager m_Manager;
  /**
   * A single callback instance is kept, so unregisterNetworkCallback receives the very object that
   * was registered.
   */
  private final ConnectivityManager.NetworkCallback m_Callback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      kdDispatchSourceNative(1);
    }

    @Override
    public void onLost(Network network) {
      kdDispatchSourceNative(0);
    }
  };

  KDNetworkStatusSource(Context context) {
    m_Manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    m_Manager.registerDefaultNetworkCallback(m_Callback);
  }

  @Override
  public void cancel() {
    m_Manager.unregisterNetworkCallback(m_Callback);
  }
}
