/*
 * Turns exceptions into user-facing message strings. The three messages live in static fields that
 * must be set through the setters first, or getErrorMessage returns null for those branches.
 * getErrorMessage prefers an error text parsed from the server response and falls back to a stored
 * message chosen by exception kind.
 */
package ch.beekeeper.sdk.utils;

import android.text.TextUtils;

import ch.ubique.libs.gson.Gson;
import ch.ubique.libs.gson.JsonParseException;
import ch.ubique.libs.net.exception.StatusCodeException;

public class ErrorUtil {

	private static String connectionErrorMessage;

	private static String loadingFailedErrorMessage;

	private static String noAccountErrorMessage;

	public static void setConnectionErrorMessage(String connectionErrorMessage) {
		ErrorUtil.connectionErrorMessage = connectionErrorMessage;
	}

	public static void setLoadingFailedErrorMessage(String loadingFailedErrorMessage) {
		ErrorUtil.loadingFailedErrorMessage = loadingFailedErrorMessage;
	}

	public static void setNoAccountErrorMessage(String noAccountErrorMessage) {
		ErrorUtil.noAccountErrorMessage = noAccountErrorMessage;
	}

	public static String getNoAccountErrorMessage() {
		return noAccountErrorMessage;
	}

	public static String getErrorMessage(Exception ex) {
		String errorMsg;
		int statusCode = StatusCodeException.getStatusCode(ex);
		// Every exception is printed before it is classified, whichever branch follows.
		ex.printStackTrace();
		if (statusCode > 0) {
			String serverMessage = parseError((StatusCodeException) ex);
			if (TextUtils.isEmpty(serverMessage)) {
				// The stored template receives the status code as its format argument; for
				// example, a 500 response whose body yields no error text gives the template
				// formatted with 500.
				errorMsg = String.format(loadingFailedErrorMessage, statusCode);
			} else {
				errorMsg = serverMessage;
			}
		} else if (ex instanceof NoAccountException) {
			errorMsg = noAccountErrorMessage;
		} else if (ex instanceof JsonParseException) {
			errorMsg = ex.getMessage();
		} else {
			errorMsg = connectionErrorMessage;
		}
		return errorMsg;
	}

	public static String parseError(StatusCodeException ex) {
		String msg = "";
		// Any failure, including a null error object from an empty body, is swallowed and leaves
		// msg as the empty string.
		try {
			Gson gson = new Gson();
			ch.beekeeper.sdk.model.Error error = gson.fromJson(ex.getResponseString(), ch.beekeeper.sdk.model.Error.class);
			msg = error.error;
		} catch (Exception e) {
		}
		return msg;
	}

	/***
	 * Checks if an exception is caused by bad credentials or an authentication
	 * error
	 * 
	 * @return 401 for an authentication error, otherwise the status code of the
	 *         exception
	 */
	public static int isAuthenticationError(Exception ex) {
		// A missing account is reported the same as an HTTP 401, so callers treat both as
		// authentication failures.
		if (ex instanceof NoAccountException) {
			return 401;
		} else if (StatusCodeException.getStatusCode(ex) == 401) {
			return 401;
		}

		return StatusCodeException.getStatusCode(ex);
	}

}
