/*
 * Exception that records an error category together with the device and contact phone numbers
 * involved, and renders them as JSON through toString.
 */
package com.calderix.GCPhoneUtil;

import com.google.gson.Gson;

public class GCPhoneNumberException extends Exception{
    public enum ErrorType {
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

    private ExceptionContext context;

    public GCPhoneNumberException(ErrorType errorType, GCPhoneNumber device, GCPhoneNumber contact) {
        this.context = new ExceptionContext(errorType, device, contact);
    }

    /**
     * Wraps the device number with the one-argument constructor, so no parsing or country check
     * runs here and the contact stays null.
     */
    public GCPhoneNumberException(ErrorType errorType, String deviceNumber) {
        this.context = new ExceptionContext(errorType, new GCPhoneNumber(deviceNumber), null);
    }

    /**
     * Only the context is serialized, so the JSON holds the error type and each number's
     * non-transient fields; Gson omits a null contact by default.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(context);
    }
}
