// Stand-in for the Amazon store, whose SDK and store app cannot be had here: it answers unavailable.
package com.g5e.amzn;

import com.g5e.KDNativeStore;
import com.g5e.UnavailableStore;

public class KDStore extends UnavailableStore {
  public KDStore(KDNativeStore.Context context) {
    super(context);
  }
}
