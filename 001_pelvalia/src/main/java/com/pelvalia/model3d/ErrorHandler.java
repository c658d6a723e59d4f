/*
 * Callback contract for reporting messages, caught exceptions and error strings.
 */
package com.pelvalia.model3d;

public interface ErrorHandler {
	
	public void handleMessage(String message);

	public void handleException(Exception exception);
	
	public void handleError(String error);

}
