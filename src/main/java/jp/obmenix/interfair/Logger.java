/*
 * Writes verbose Android log lines under a fixed tag, each prefixed with the caller's file, method
 * and line. Output happens only when the private flag is true, so logDebug and logMethod(true)
 * print while log and logMethod() stay silent.
 */
package jp.obmenix.interfair;

import android.util.Log;

import java.util.Locale;

public class Logger {

	private static final String LOCAL_USER_TAG = "TORIPO";

	public static void logDebug( String message ) {
		log( message, true );
	}

	/**
	 * A call with no arguments resolves to log(String) instead, so a lone '%' in such text is
	 * never parsed as a format.
	 */
	public static void log( String format, Object... args ) {
		log( String.format( format, args ) );
	}

	public static void log( String message ) {
		log( message, false );
	}

	private static void log( String message, boolean enableDebug ) {
		if ( enableDebug ) {
			CallerInfo caller = new CallerInfo();
			Log.v( LOCAL_USER_TAG, String.format( Locale.getDefault(),
					"[%s:%s:%d] %s",
					caller.fileName, caller.methodName, caller.lineNumber,
					message ) );
		}
	}

	public static void logMethod() {
		logMethod( false );
	}

	public static void logMethod( boolean enableDebug ) {
		if ( enableDebug ) {
			CallerInfo caller = new CallerInfo();
			Log.v( LOCAL_USER_TAG, String.format( Locale.getDefault(),
					"[%s:%s:%d] **** %s ****",
					caller.fileName, caller.methodName, caller.lineNumber,
					caller.methodName ) );
		}
	}
}
