/*
 * Routes crash logs, custom keys, user IDs and script errors to the Firebase Crashlytics singleton
 * through static methods. init must run first; until it succeeds, and again after close, every
 * reporting call returns without doing anything.
 */
package com.g5e.crashreport;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter
{
	/**
	 * Null whenever init has not run, init failed or close has cleared it; every reporting method
	 * checks it before use.
	 */
	static FirebaseCrashlytics m_Crashlytics = null;

	public static void
	close()
	{
		m_Crashlytics = null;
	}

	public static void
	init()
	{
		try
		{
			m_Crashlytics = FirebaseCrashlytics.getInstance();
		}
		catch( Throwable t )
		{
			m_Crashlytics = null;
			Log.e( "CrashReporter", "Failed to initialize FirebaseCrashlytics" );
			t.printStackTrace();
		}
	}

	public static boolean
	isInitializationFailed()
	{
		return m_Crashlytics == null;
	}

	public static void
	log( String msg )
	{
		if( m_Crashlytics == null )
			return;

		m_Crashlytics.log( msg );
	}

	public static void
	reportException( String msg, String calltrace[], String filenames[], int linenumbers[] )
	{
		if( m_Crashlytics == null )
			return;

		Throwable ex = new Throwable( msg );

		// Frames are built by index from the three parallel arrays, sized by calltrace, and each
		// gets the class name Script. If any array is null, the Throwable keeps the Java stack it
		// captured when it was constructed.
		if( calltrace != null && filenames != null && linenumbers != null)
		{
			final int len = calltrace.length;
			final StackTraceElement lines[] = new StackTraceElement[len];
			for( int i = 0; i < len; ++i )
				lines[i] = new StackTraceElement( "Script", calltrace[i], filenames[i], linenumbers[i] );

			ex.setStackTrace( lines );
		}

		m_Crashlytics.recordException( ex );
	}

	public static void
	setKeyValue( String key, String value )
	{
		if( m_Crashlytics == null )
			return;

		m_Crashlytics.setCustomKey( key, value );
	}

	public static void
	setUserID( String id )
	{
		if( m_Crashlytics == null )
			return;

		m_Crashlytics.setUserId( id );
	}
}
