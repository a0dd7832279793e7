package com.branovex.sdk.broadpeak;

/**
 * A Broadpeak streaming session could not give a usable session URL: it did not become ready in
 * time, or SmartLib answered with an empty URL.
 */
public class BroadpeakSessionException extends Exception {

	public BroadpeakSessionException(String message) {
		super(message);
	}

	public BroadpeakSessionException(String message, Throwable cause) {
		super(message, cause);
	}
}
