package com.elsanor.utils;

import android.text.TextUtils;

import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.api.exception.DetailedAPIException;

import java.util.Map;

public class ErrorMessages {
	/**
	 * Returns a friendly error message if the originException is a DetailedAPIException,
	 * otherwise it just returns defaultMessage
	 */
	public static String getErrorMessage(APIException originException, String defaultMessage) {
		// instanceof is false for null, so a null exception also gets the default.
		if (originException instanceof DetailedAPIException) {
			return getDetailedErrorMessage((DetailedAPIException) originException, defaultMessage);
		}
		return defaultMessage;
	}

	/**
	 * Given a DetailedAPIException, it will check if the "message" field into the details
	 * map is set and will return its value. If this value is null or empty, the default
	 * message is returned.
	 */
	public static String getDetailedErrorMessage(DetailedAPIException detailedException, String defaultMessage) {
		if (detailedException == null) return defaultMessage;
		Map<String, Object> details = detailedException.getDetails();
		if (details == null) return defaultMessage;
		// Expects the message detail, when present, to be a String.
		String value = (String) details.get("message");
		// A whitespace-only message counts as empty and falls back to the default.
		if (value == null || TextUtils.isEmpty(value.trim())) return defaultMessage;

		return value;
	}
}
