// Stand-in for the ONE store (onestore), whose SDK and store app cannot be had here: it answers unavailable.
package com.g5e.onestore;

import com.g5e.KDNativeStore;
import com.g5e.UnavailableStore;

public class KDStore extends UnavailableStore {
  public KDStore(KDNativeStore.Context context) {
    super(context);
  }
}
