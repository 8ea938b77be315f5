package com.g5e;

import java.lang.reflect.InvocationTargetException;

/** The engine's handle on the store that kdCreateStore picked; the engine calls the store through it. */
public class KDNativeStore {
  public final Store store;

  KDNativeStore(KDNativeContext nc, long context, Class<?> cls)
      throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // The store class needs a public constructor that takes KDNativeStore.Context, not
    // android.content.Context. Reflection failures reach the caller.
    store = (Store) cls.getConstructor(Context.class).newInstance(new Context(nc, context));
  }

  /** What every store class implements. */
  public interface Store {
    Product GetProduct(String id);

    Request BeginPurchase(Product product);

    void FinishPurchase(Request request, boolean isConsumable);

    Request RestorePurchases();

    void Close();
  }

  /** What a store is given: the native context and the way back to the engine. */
  public static class Context {
    private final KDNativeContext m_Native;
    private final long m_Context;

    Context(KDNativeContext nc, long context) {
      m_Native = nc;
      m_Context = context;
    }

    public KDNativeContext getNative() {
      return m_Native;
    }

    /**
     * Stores call this on every state change of a request; the engine reads the state through
     * GetState.
     */
    public void onRequestStateChanged(Request request) {
      kdRequestStateChangedNative(m_Context, request);
    }

    private native void kdRequestStateChangedNative(long context, Request request);
  }

  public abstract static class Product {
    public abstract String GetCurrencyCode();

    public abstract String GetID();

    public abstract String GetIconURL();

    public abstract String GetLocalizedDescription();

    public abstract String GetLocalizedPrice();

    public abstract String GetLocalizedTitle();

    public abstract Object GetNativeObject();

    public abstract int GetRewardAmount();
  }

  /** State: -1 waiting, 0 purchased, 1 failed, 2 restored, 3 cancelled. */
  public abstract static class Request {
    public abstract String GetLocalizedError();

    public abstract Object GetNativeObject();

    public abstract String GetOrderID();

    public abstract String GetProductID();

    public abstract int GetQuantity();

    public abstract String GetReceipt();

    public abstract int GetState();
  }
}
