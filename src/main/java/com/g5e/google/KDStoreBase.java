package com.g5e.google;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.g5e.KDNativeStore;
import com.g5e.KDUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/** What the Play store needs beside the billing client: its settings, signature check and error codes. */
public abstract class KDStoreBase implements KDNativeStore.Store
{
	// Indexed by billing response code + 3 (SERVICE_TIMEOUT -3 to ITEM_NOT_OWNED 8).
	private static final int[] RESPONSE_ERR = { 36, 27, 28, 0, 33, 15, 27, 24, 17, 18, 13, 24 };
	/**
	 * Indexed like RESPONSE_ERR; both tables must keep the same 12 entries in the same order.
	 */
	private static final String[] RESPONSE_DESC = {
		"Service timeout", "Feature not supported", "Service disconnected", "OK", "User canceled",
		"Service unavailable", "Billing unavailable", "Item unavailable", "Developer error", "Error",
		"Item already owned", "Item not owned" };

	protected final KDNativeStore.Context m_Context;
	/** Base64 X.509 RSA key from the application meta-data KD_STORE_PUBLIC_KEY; null when none is set. */
	protected final String m_PublicKey;
	/** Product IDs that are upgrades of each other, from the meta-data KD_STORE_SUBSCRIPTION_GROUPS. */
	protected final ArrayList<ArrayList<String>> m_SubscriptionGroups = new ArrayList<>();

	protected
	KDStoreBase( KDNativeStore.Context context ) throws JSONException
	{
		m_Context = context;
		final android.content.Context c = context.getNative().getActivity();
		// Null when the meta-data is absent.
		m_PublicKey = KDUtils.getMetaData( c, "KD_STORE_PUBLIC_KEY" );

		final String groups = KDUtils.getMetaData( c, "KD_STORE_SUBSCRIPTION_GROUPS" );
		// Without groups the list stays empty, and every product counts as an in-app item.
		if( groups == null )
			return;

		// Expects an array of string arrays, such as [["a","b"],["c"]]. Malformed JSON throws and
		// stops construction.
		final JSONArray array = new JSONArray( groups );
		for( int i = 0; i < array.length(); ++i )
		{
			final JSONArray ids = array.getJSONArray( i );
			final ArrayList<String> group = new ArrayList<>();
			for( int j = 0; j < ids.length(); ++j )
				group.add( ids.getString( j ) );
			m_SubscriptionGroups.add( group );
		}
	}

	static ArrayList<String>
	findStringGroup( ArrayList<ArrayList<String>> groups, String id )
	{
		// The first group holding id wins if id appears in more than one.
		for( final ArrayList<String> group : groups )
			if( group.contains( id ) )
				return group;
		return null;
	}

	/** Throws unless signature is the SHA1withRSA signature of json under publicKey. */
	static void
	verifyPurchase( String publicKey, String json, String signature ) throws Exception
	{
		final Signature verifier = Signature.getInstance( "SHA1withRSA" );
		verifier.initVerify( KeyFactory.getInstance( "RSA" ).generatePublic(
			new X509EncodedKeySpec( Base64.decode( publicKey, Base64.DEFAULT ) ) ) );
		// The bytes must be exactly the signed JSON string in UTF-8; any re-serialised form fails.
		verifier.update( json.getBytes( StandardCharsets.UTF_8 ) );
		if( !verifier.verify( Base64.decode( signature, Base64.DEFAULT ) ) )
			throw new SignatureException( "Purchase signature does not match" );
	}

	/** The OpenKODE error code for a billing response code; 0 for OK. */
	static int
	getResponseErr( int responseCode )
	{
		final int i = responseCode + 3;
		// -3 maps to index 0 and 8 to index 11. Codes such as 9 or -4 fall outside and get 18.
		return i >= 0 && i < RESPONSE_ERR.length ? RESPONSE_ERR[i] : 18;
	}

	static String
	getResponseDesc( int responseCode )
	{
		final int i = responseCode + 3;
		// Unknown codes are described by number, such as "Billing response 12".
		return i >= 0 && i < RESPONSE_DESC.length ? RESPONSE_DESC[i] : "Billing response " + responseCode;
	}

	String
	guessSkuType( String sku )
	{
		// Any product listed in a subscription group is a subscription; all others are in-app
		// items.
		return findStringGroup( m_SubscriptionGroups, sku ) != null ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
	}

	@Override
	public void
	Close()
	{
	}
}
