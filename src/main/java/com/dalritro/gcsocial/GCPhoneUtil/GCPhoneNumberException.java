/*
 * Carries an error category together with the device and contact numbers involved in a failed
 * phone-number conversion. toString serializes only this context with Gson, so each GCPhoneNumber
 * appears through its non-transient fields such as prefix, digit count, format mask and, when
 * parsed, area and country codes.
 */
package com.dalritro.gcsocial.GCPhoneUtil;

import com.dalritro.gson.Gson;

public class GCPhoneNumberException extends Exception {

	private ExceptionContext context;

	public GCPhoneNumberException(ErrorType errorType, GCPhoneNumber device, GCPhoneNumber contact) {
		this.context = new ExceptionContext(errorType, device, contact);
	}

	/**
	 * The device string goes through the one-argument GCPhoneNumber constructor, which does not
	 * parse, so a null or malformed number still yields an object to report.
	 */
	public GCPhoneNumberException(ErrorType errorType, String deviceNumber) {
		this.context = new ExceptionContext(errorType, new GCPhoneNumber(deviceNumber), null);
	}

	public String toString() {
		return new Gson().toJson(this.context);
	}

	public static enum ErrorType {
		DEVICE_NUMBER_PARSE_ERROR,
		PARSE_ERROR,
		PARSE_ERROR_LEADING_PLUS,
		NOT_POSSIBLE_FOR_DEVICE_COUNTRY,
		INVALID_FOR_DEVICE_COUNTRY,
		TOO_SHORT,
		UNRECOGNIZED_NUMBER,
	}

	static class ExceptionContext {
		private ErrorType errorType;
		private GCPhoneNumber device;
		private GCPhoneNumber contact;

		public ExceptionContext(ErrorType errorType, GCPhoneNumber device, GCPhoneNumber contact) {
			this.errorType = errorType;
			this.device = device;
			this.contact = contact;
		}
	}
}
