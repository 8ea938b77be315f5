/*
 * Tests store creation, and the Google Play KDStore, through KDNativeContext's private
 * kdCreateStore, called the way the engine reaches it. The package name picks which store class is
 * built, and app meta-data supplies the purchase-verification key and the subscription groups.
 * Results reach Engine's shadow, which logs each request state change as "request <handle>
 * <product> <state>" in Engine.calls. Purchases are fed to onPurchasesUpdated directly rather than
 * through the billing service.
 */
package com.g5e.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.g5e.KDNativeActivity;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest {
  /**
   * Receipt whose orderId, productId and quantity come back through the request getters once the
   * purchase is accepted.
   */
  static final String JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"quantity\":2}";

  KDNativeActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(KDNativeActivity.class, new Intent()).setup().get();
  }

  /**
   * Edits the meta-data of the installed com.g5e package; each test here sets it before creating
   * the store that should see it.
   */
  void setMetaData(String name, String value) {
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.g5e").applicationInfo.metaData.putString(name, value);
  }

  /** kdCreateStore, called as the engine calls it through JNI. */
  static KDNativeStore.Store create(Context context, long handle) throws Exception {
    // kdCreateStore is not public, so it is found by reflection and called on a new
    // KDNativeContext over the given context, with a null string.
    Method create = KDNativeContext.class.getDeclaredMethod("kdCreateStore", long.class, String.class);
    create.setAccessible(true);
    KDNativeStore store = (KDNativeStore) create.invoke(new KDNativeContext(context), handle, null);
    // Runs what creation posted to the main thread, such as setup results, before the store is
    // returned.
    shadowOf(Looper.getMainLooper()).idle();
    return store.store;
  }

  /**
   * A minimal in-app SkuDetails holding only the id and type.
   */
  static KDNativeStore.Product product(String id) throws JSONException {
    return new KDStore.SkuProduct(new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\"}"));
  }

  static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  /**
   * Gives 0 when the call returns, and the KDNativeError code when it throws.
   */
  static int error(Runnable call) {
    try {
      call.run();
      return 0;
    } catch (KDNativeError e) {
      return e.error;
    }
  }

  @Test
  public void routesByPackageName() throws Exception {
    for (String name : new String[] {"amzn", "onestore", "samsung", "huawei"}) {
      Context context = new ContextWrapper(activity) {
        @Override
        public String getPackageName() {
          return "com.g5e." + name;
        }
      };
      // Each package suffix after com.g5e. selects the KDStore class in the package of that name.
      assertEquals("com.g5e." + name + ".KDStore", create(context, 1).getClass().getName());
    }
    KDNativeStore.Store unavailable = create(new ContextWrapper(activity) {
      @Override
      public String getPackageName() {
        return "com.g5e.amzn";
      }
    }, 1);
    // Drops the calls made during creation, so only the two failed requests are compared.
    Engine.calls.clear();
    // The amzn store refuses every product lookup with code 27.
    assertEquals(27, error(() -> unavailable.GetProduct("gem")));
    unavailable.BeginPurchase(product("gem"));
    unavailable.RestorePurchases();
    // Failed requests are reported on the main thread, so the looper must run before they appear,
    // each in state 1 with its product id, or null for a restore.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("request 1 gem 1", "request 1 null 1"), Engine.calls);
    // The package name com.g5e itself gives this package's KDStore.
    assertTrue(create(activity, 2) instanceof KDStore);
  }

  @Test
  public void setupAndProducts() throws Exception {
    Engine.calls.clear();
    Engine.requests.clear();
    KDNativeStore.Store store = create(activity, 2);
    // Creation alone reports one failed request with no product, whose error text is "Service
    // disconnected".
    assertEquals(Arrays.asList("request 2 null 1"), Engine.calls);
    assertEquals("Service disconnected", Engine.requests.get(0).GetLocalizedError());

    // Repeated lookups of the same id don't give one code: 5, then 28, then 5 again.
    assertEquals(5, error(() -> store.GetProduct("gem")));
    assertEquals(28, error(() -> store.GetProduct("gem")));
    assertEquals(5, error(() -> store.GetProduct("gem")));
  }

  @Test
  public void purchases() throws Exception {
    // A fresh RSA key signs the receipt with SHA1withRSA; the forged purchase carries 256 bytes
    // not made with that key.
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(JSON.getBytes(StandardCharsets.UTF_8));
    Purchase signed = new Purchase(JSON, Base64.encodeToString(signer.sign(), Base64.DEFAULT));
    Purchase forged = new Purchase(JSON, Base64.encodeToString(new byte[256], Base64.DEFAULT));

    // Created before any key is set, so even the signed purchase ends in state 1.
    KDStore unkeyed = (KDStore) create(activity, 3);
    KDNativeStore.Request request = unkeyed.BeginPurchase(product("gem"));
    unkeyed.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(signed));
    assertEquals(1, request.GetState());

    // The public key is handed over as Base64 of its encoded form.
    setMetaData("KD_STORE_PUBLIC_KEY", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
    KDStore store = (KDStore) create(activity, 4);
    Engine.calls.clear();
    // From the engine's thread the failed launch (no Play Store: unpaid) reaches the request.
    KDNativeStore.Product coin = product("coin");
    Thread engine = new Thread(() -> store.BeginPurchase(coin));
    engine.start();
    engine.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("request 4 coin 1", Engine.calls.get(0));

    // With the key set, a correctly signed purchase ends in state 0, and its fields come from the
    // receipt.
    request = store.BeginPurchase(product("gem"));
    store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(signed));
    assertEquals(0, request.GetState());
    assertEquals("GPA.1", request.GetOrderID());
    assertEquals("gem", request.GetProductID());
    assertEquals(JSON, request.GetReceipt());
    assertEquals(2, request.GetQuantity());

    request = store.BeginPurchase(product("gem"));
    // A signature that doesn't verify gives state 1 and an error text.
    store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(forged));
    assertEquals(1, request.GetState());
    assertNotNull(request.GetLocalizedError());

    request = store.BeginPurchase(product("gem"));
    // A cancel with a null purchase list gives state 3.
    store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
    assertEquals(3, request.GetState());

    // With no pending request, an update for gem adds one under its product id, in state 2.
    store.m_Requests.clear();
    store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(signed));
    assertEquals(2, store.m_Requests.get("gem").GetState());
  }

  @Test
  public void subscriptionGroups() throws Exception {
    // Each inner array lists product ids that guessSkuType treats as subscriptions; any other id
    // is in-app.
    setMetaData("KD_STORE_SUBSCRIPTION_GROUPS", "[[\"silver\",\"gold\"]]");
    KDStore store = (KDStore) create(activity, 5);
    assertEquals(BillingClient.SkuType.SUBS, store.guessSkuType("gold"));
    assertEquals(BillingClient.SkuType.INAPP, store.guessSkuType("gem"));

    // The group list is cut off, so it isn't valid JSON and creation fails.
    setMetaData("KD_STORE_SUBSCRIPTION_GROUPS", "[[\"silver\"");
    InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> create(activity, 6));
    // kdCreateStore itself throws InvocationTargetException, around the store constructor's JSONException.
    assertTrue(e.getCause().getCause() instanceof JSONException);
  }

  @Test
  public void finishAndClose() throws Exception {
    KDStore store = (KDStore) create(activity, 7);
    KDStore.PurchaseRequest bought = new KDStore.PurchaseRequest("gem");
    bought.setPurchase(0, new Purchase(JSON, ""));
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // Autoflush makes the billing callbacks' output searchable at once; the finally restores the
    // real stderr.
    System.setErr(new PrintStream(err, true));
    try {
      // A request with no purchase attached finishes without writing anything to stderr.
      store.FinishPurchase(new KDStore.PurchaseRequest("gem"), false);
      assertEquals("", err.toString());
      // As a non-consumable the purchase is acknowledged and as a consumable it is consumed, each
      // shown by its callback's name on stderr.
      store.FinishPurchase(bought, false);
      assertTrue(err.toString().contains("onAcknowledgePurchaseResponse"));
      store.FinishPurchase(bought, true);
      assertTrue(err.toString().contains("onConsumeResponse"));
    } finally {
      System.setErr(stderr);
    }
    store.Close();
    // Once the store is closed, FinishPurchase throws NullPointerException.
    assertThrows(NullPointerException.class, () -> store.FinishPurchase(bought, true));
  }
}
