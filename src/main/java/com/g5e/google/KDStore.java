/*
 * Implements the store on the Google Play Billing client. The constructor connects, and setup
 * completion triggers a restore. Product details load lazily: GetProduct starts an asynchronous
 * query and throws until the result arrives, so callers poll it. Purchases are tracked as
 * PurchaseRequest objects in m_Requests, keyed by product ID, with null for a restore. Each
 * billing update is moved to the UI thread, checked with verifyPurchase and reported through
 * m_Context.onRequestStateChanged, and FinishPurchase then acknowledges or consumes the purchase.
 */
package com.g5e.google;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KDStore extends KDStoreBase implements BillingClientStateListener, PurchasesUpdatedListener
{
	private BillingClient m_BillingClient;

	/**
	 * Per-SKU detail queries. A key mapped to null means a query is in flight; a non-null value is
	 * a finished result that GetProduct has not read yet.
	 */
	final Map<String, BillingResult> m_ProductRequests;
	/**
	 * SkuProduct objects filled only by query callbacks, keyed by the SKU each result reports.
	 */
	final Map<String, SkuProduct> m_Products;
	/**
	 * Open requests keyed by product ID, with null for the restore request. A later BeginPurchase
	 * or restore for the same key replaces the earlier entry.
	 */
	final Map<String, PurchaseRequest> m_Requests;

	public
	KDStore( KDNativeStore.Context context ) throws JSONException
	{
		super( context );

		m_ProductRequests = new HashMap<>();
		m_Products = new HashMap<>();
		m_Requests = new HashMap<>();
		m_BillingClient = BillingClient.newBuilder( context.getNative().getActivity() )
									   .setListener( this )
									   .enablePendingPurchases()
									   .build();

		// Connecting is asynchronous. Completion arrives in onBillingSetupFinished, which starts a
		// restore.
		m_BillingClient.startConnection( this );
	}

	@Override
	public KDNativeStore.Request
	BeginPurchase( final KDNativeStore.Product product )
	{
		final BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails( (SkuDetails)product.GetNativeObject() );

		// Active subscriptions are queried first. If the user owns a different product from the
		// same subscription group as the target, the flow is launched with that purchase's token
		// as the old SKU to replace. Only the first SKU of each purchase is compared, and the
		// first match wins.
		m_BillingClient.queryPurchasesAsync( BillingClient.SkuType.SUBS,
											 ( BillingResult result, List<Purchase> purchaseList ) ->
											 {
												 final ArrayList<String> group = findStringGroup( m_SubscriptionGroups, product.GetID() );
												 if( group != null && purchaseList != null )
												 {
													 for( final Purchase currentPurchase : purchaseList )
													 {
														 final String currentProduct = currentPurchase.getSkus().get( 0 );
														 if( currentProduct.equals( product.GetID() ) )
															 continue;

														 if( group.contains( currentProduct ) )
														 {
															 final BillingFlowParams.SubscriptionUpdateParams.Builder updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
															 updateParams.setOldSkuPurchaseToken( currentPurchase.getPurchaseToken() );

															 params.setSubscriptionUpdateParams( updateParams.build() );
															 break;
														 }
													 }
												 }

												 // A launch failure goes through onPurchasesUpdated,
												 // so every request still at -1 gets an error state.
												 final BillingResult res = m_BillingClient.launchBillingFlow( m_Context.getNative().getActivity(), params.build() );
												 if( res.getResponseCode() != BillingClient.BillingResponseCode.OK )
													 onPurchasesUpdated( res, null );
											 } );

		// The request is registered right away, before the query callback runs, so the later
		// purchase update finds it in m_Requests at state -1.
		final PurchaseRequest r = new PurchaseRequest( product.GetID() );
		m_Requests.put( product.GetID(), r );
		return r;
	}

	@Override
	public void
	Close()
	{
		m_BillingClient.endConnection();
		m_BillingClient = null;

		super.Close();
	}

	@Override
	public void
	FinishPurchase( final KDNativeStore.Request request, boolean isConsumable )
	{
		final Purchase purchase = (Purchase)request.GetNativeObject();

		if( purchase == null )
			return;

		// Non-consumables are acknowledged and consumables are consumed. Failures in either
		// callback are only written to stderr.
		if( !isConsumable )
		{
			final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
																			  .setPurchaseToken( purchase.getPurchaseToken() )
																			  .build();

			m_BillingClient.acknowledgePurchase( params, ( BillingResult r ) ->
			{
				if( r.getResponseCode() != BillingClient.BillingResponseCode.OK )
					System.err.println( "[KDStore] onAcknowledgePurchaseResponse: " + r.getDebugMessage() );
			} );
		}
		else
		{
			final ConsumeParams params = ConsumeParams.newBuilder()
													  .setPurchaseToken( purchase.getPurchaseToken() )
													  .build();

			m_BillingClient.consumeAsync( params, ( BillingResult r, String s ) ->
			{
				if( r.getResponseCode() != BillingClient.BillingResponseCode.OK )
					System.err.println( "[KDStore] onConsumeResponse: " + r.getDebugMessage() );
			} );
		}

	}

	@Override
	public KDNativeStore.Product
	GetProduct( String sku )
	{
		// Polling sequence: the first call for an unknown SKU stores a null placeholder, starts a
		// query and throws 5. Calls made while the placeholder is null throw 5 again. After the
		// callback, a found SKU is returned. Otherwise the stored result is removed, and a
		// non-zero mapped error is thrown once. If the query succeeded without this SKU, 5 is
		// thrown and the next call starts a new query.
		if( !m_Products.containsKey( sku ) )
		{
			final BillingResult result = m_ProductRequests.get( sku );
			if( result != null )
			{
				m_ProductRequests.remove( sku );

				final int err = getResponseErr( result.getResponseCode() );

				if( err != 0 )
				{
					System.err.println( "[KDStore] GetProduct: " + result.getDebugMessage() );
					throw new KDNativeError( err );
				}
			}

			else if( !m_ProductRequests.containsKey( sku ) )
			{
				final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
																		.setType( guessSkuType( sku ) )
																		.setSkusList( Collections.singletonList( sku ) );

				m_ProductRequests.put( sku, null );
				m_BillingClient.querySkuDetailsAsync( params.build(), ( BillingResult queryResult, List<SkuDetails> skuDetailsList ) ->
				{
					m_ProductRequests.put( sku, queryResult );

					if( skuDetailsList == null )
						return;

					for( final SkuDetails skuDetail : skuDetailsList )
						m_Products.put( skuDetail.getSku(), new SkuProduct( skuDetail ) );
				} );
			}

			// product details are still being fetched
			throw new KDNativeError( 5 );
		}

		final KDNativeStore.Product p = m_Products.get( sku );

		if( p == null )
			throw new KDNativeError( 24 );

		return p;
	}

	@Override
	public KDNativeStore.Request
	RestorePurchases()
	{
		final PurchaseRequest r = new PurchaseRequest( null );
		// In-app purchases are queried inside the subscription callback, so the request completes
		// only after both queries. Its final state depends only on the in-app response code.
		m_BillingClient.queryPurchasesAsync( BillingClient.SkuType.SUBS,
											 ( BillingResult br, List<Purchase> l ) ->
											 {
												 if( br.getResponseCode() == BillingClient.BillingResponseCode.OK )
													 onPurchasesUpdated( br, l );

												 m_BillingClient.queryPurchasesAsync( BillingClient.SkuType.INAPP,
													 ( BillingResult brz, List<Purchase> lz ) ->
													 {
														 int state;
														 String err;
														 if( brz.getResponseCode() == BillingClient.BillingResponseCode.OK )
														 {
															 onPurchasesUpdated( brz, lz );
															 state = 2;
															 err = null;
														 }
														 else
														 {
															 state = 1;
															 err = getResponseDesc( brz.getResponseCode() );
														 }

														 r.setError( state, err );
														 m_Context.onRequestStateChanged( r );
													 } );
											 } );

		// Stored under the null key. While it is still at -1, the error branch of
		// onPurchasesUpdatedImpl also fails it.
		m_Requests.put( null, r );
		return r;
	}

	/**
	 * Adapts SkuDetails to the product interface. GetNativeObject hands back the SkuDetails that
	 * BeginPurchase casts to build its billing flow.
	 */
	static class SkuProduct extends KDNativeStore.Product
	{
		final SkuDetails skuDetails;

		SkuProduct( final SkuDetails sd )
		{
			skuDetails = sd;
		}

		@Override
		public String GetCurrencyCode()
		{
			return skuDetails.getPriceCurrencyCode();
		}

		@Override
		public String GetID()
		{
			return skuDetails.getSku();
		}

		@Override
		public String GetIconURL()
		{
			return skuDetails.getIconUrl();
		}

		@Override
		public String GetLocalizedDescription()
		{
			return skuDetails.getDescription();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return skuDetails.getPrice();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return skuDetails.getTitle();
		}

		@Override
		public Object GetNativeObject()
		{
			return skuDetails;
		}

		@Override
		public int GetRewardAmount()
		{
			return 0;
		}
	}

	/**
	 * Result holder for one purchase or restore. setPurchase and setError each overwrite state and
	 * clear the other field, so purchase is null after an error.
	 */
	static class PurchaseRequest extends KDNativeStore.Request
	{
		private Purchase purchase;
		private int state;
		private String error;
		final String productId;

		PurchaseRequest( final String id )
		{
			// -1: still waiting for a result
			state = -1;
			error = null;
			productId = id;
		}

		@Override
		public String GetLocalizedError()
		{
			return error;
		}

		@Override
		public Object GetNativeObject()
		{
			return purchase;
		}

		@Override
		public String GetOrderID()
		{
			return purchase.getOrderId();
		}

		@Override
		public String GetProductID()
		{
			return productId;
		}

		@Override
		public int GetQuantity()
		{
			return purchase.getQuantity();
		}

		@Override
		public String GetReceipt()
		{
			return purchase.getOriginalJson();
		}

		@Override
		public int GetState()
		{
			return state;
		}

		final void setPurchase( int s, Purchase p )
		{
			state = s;
			error = null;
			purchase = p;
		}

		final void setError( int s, String e )
		{
			state = s;
			error = e;
			purchase = null;
		}
	}

	@Override
	public void onBillingSetupFinished( BillingResult billingResult )
	{
		// Posted to the UI thread whatever the setup result code, so purchases the user already
		// owns are reported after each connection.
		m_Context.getNative().getActivity().runOnUiThread( this::RestorePurchases );
	}

	@Override
	public void onBillingServiceDisconnected()
	{
	}

	private void onPurchasesUpdatedImpl( BillingResult billingResult, List<Purchase> purchaseList )
	{
		final int responseCode = billingResult.getResponseCode();
		if( responseCode == BillingClient.BillingResponseCode.OK )
		{
			if( purchaseList == null )
				return;

			for( final Purchase purchase : purchaseList )
			{
				// Only the first SKU of each purchase is used as its key.
				final String productId = purchase.getSkus().get( 0 );
				// skip purchases that are not completed
				if( purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED )
					continue;

				// find or create a request
				PurchaseRequest r = m_Requests.get( productId );
				// A purchase with no matching request, as from a restore, gets a new request
				// already set to state 2.
				if( r == null )
				{
					r = new PurchaseRequest( productId );
					r.setPurchase( 2, purchase );
					m_Requests.put( productId, r );
				}

				// Verify the signature
				try
				{
					verifyPurchase( m_PublicKey, purchase.getOriginalJson(), purchase.getSignature() );

					// A request that was waiting at -1 moves to 0; any other moves to 2. A request
					// created just above was set to 2, so it stays at 2.
					final int newState = ( r.GetState() == -1 ? 0 : 2 );
					r.setPurchase( newState, purchase );
				}
				catch( Throwable tb )
				{
					tb.printStackTrace();
					// After a verification failure the purchase is dropped, so FinishPurchase on
					// this request returns early.
					r.setError( 1, tb.getLocalizedMessage() );
				}

				// Notify
				m_Context.onRequestStateChanged( r );
			}
		}
		else
		{
			// A failure result carries no product, so every request still at -1 fails: state 3 on
			// user cancellation, 1 for any other code.
			for( final PurchaseRequest r : m_Requests.values() )
			{
				if( r.GetState() != -1 )
					continue;

				if( responseCode == BillingClient.BillingResponseCode.USER_CANCELED )
					r.setError( 3, getResponseDesc( responseCode ) );
				else
					r.setError( 1, getResponseDesc( responseCode ) );
				m_Context.onRequestStateChanged( r );
			}
		}
	}

	@Override
	public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchaseList )
	{
		// Every update, including those that BeginPurchase and RestorePurchases forward from their
		// callbacks, is posted to the UI thread before m_Requests is touched.
		m_Context.getNative().getActivity().runOnUiThread( () -> onPurchasesUpdatedImpl( billingResult, purchaseList ) );
	}
}
