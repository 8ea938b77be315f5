// Stand-in for the stores whose SDKs and store apps cannot be had here (amzn, onestore, samsung,
// huawei): it answers unavailable. GetProduct throws KD_ENOSYS; purchases and restores end as
// failed requests, reported through onRequestStateChanged.
package com.g5e;

import android.os.Handler;
import android.os.Looper;

public class UnavailableStore implements KDNativeStore.Store {
  private static final int KD_ENOSYS = 27;

  private final KDNativeStore.Context m_Context;

  public UnavailableStore(KDNativeStore.Context context) {
    m_Context = context;
  }

  @Override
  public KDNativeStore.Product GetProduct(String id) {
    throw new KDNativeError(KD_ENOSYS);
  }

  @Override
  public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
    return failed(product.GetID());
  }

  @Override
  public void FinishPurchase(KDNativeStore.Request request, boolean isConsumable) {
  }

  @Override
  public KDNativeStore.Request RestorePurchases() {
    return failed(null);
  }

  @Override
  public void Close() {
  }

  private KDNativeStore.Request failed(final String productId) {
    final KDNativeStore.Request request = new KDNativeStore.Request() {
      public String GetLocalizedError() { return "Store unavailable"; }
      public Object GetNativeObject() { return null; }
      public String GetOrderID() { return null; }
      public String GetProductID() { return productId; }
      public int GetQuantity() { return 0; }
      public String GetReceipt() { return null; }
      public int GetState() { return 1; }
    };
    new Handler(Looper.getMainLooper()).post(() -> m_Context.onRequestStateChanged(request));
    return request;
  }
}
