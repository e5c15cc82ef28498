/*
 * Accepts debug messages and discards them, since the method body is empty.
 */
package com.caltaro.fireworks2015;

public class DebugLog {
	
	public static final void logDebug(String message) {
	}
}
