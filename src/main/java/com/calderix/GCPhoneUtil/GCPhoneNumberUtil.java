package com.calderix.GCPhoneUtil;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.calderix.GCPhoneUtil.GCPhoneNumberException.ErrorType;

public class GCPhoneNumberUtil {
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private GCPhoneNumber deviceNumber;

    /**
     * Constructor should have the caller provide the deviceNumber country code.
     */
    public GCPhoneNumberUtil(String rawNumber, String countryIso) throws GCPhoneNumberException {
        try {
            // Any parse or validity failure of the device number surfaces as
            // DEVICE_NUMBER_PARSE_ERROR carrying the raw string.
            this.deviceNumber = new GCPhoneNumber(rawNumber, countryIso);
        } catch (IllegalArgumentException e) {
            throw new GCPhoneNumberException(ErrorType.DEVICE_NUMBER_PARSE_ERROR, rawNumber);
        }
    }

    /**
     * When a contact phone number is provided, normalize that number to E.164.
     * PhoneNumberUtil has two functions for parsing phone numbers with a possible country code.
     * The functions are very similar and designed for use with user inputted data:
     * isPossibleNumber(String number, String regionDialingFrom) Returns true if data passed in
     * appears to be a possible number. This means that it either has a country code and length that
     * we would expect this country to use, or if it is missing a country code that it has a length
     * that is length that is common for local numbers.
     *
     * isValidForRegion(PhoneNumber number) Returns whether a number is valid for the given country
     * its country code was formatted for. This could be true even if it is not a valid number for
     * the region. e.g. +1-800-GOOG-411 is valid for the US, but it is also valid for a lot of other
     * countries.
     *
     * The goal of this method is to normalize the contact phone number (in E.164) if and only if
     * that number exists.
     *
     */
    public String toE164(String rawNum) throws GCPhoneNumberException {
        // Trivial check on length. Disallows 2 digit numbers and smaller.
        if (rawNum.length() < 3) {
            // A null rawNum fails with NullPointerException on length() before any check; length
            // counts all characters, not only digits.
            throw new GCPhoneNumberException(ErrorType.TOO_SHORT, this.deviceNumber, new GCPhoneNumber(rawNum));
        }

        // Only the first character is checked, so leading spaces before '+' send the number down
        // the device-country path.
        if (hasLeadingPlus(rawNum)) {
            /*
             * Contact number has a leading plus. In this case, try and parse without using a default
             * region. If the parsing does not succeed, throw a GCPhoneNumberException. If the
             * parsing succeeds return a normalized version of the contact number in E.164 format.
             *
             * The reasoning behind this is that a contact number with a leading plus is globally uniqued
             * to a particular country code.
             */
            return parseAsLeadingPlus(rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
        } else {
            // Contact number might not be exactly E.164. Try and parse it assuming that the contact
            // number belongs to the same region as the deviceNumber number.
            if (!possibleInDeviceCountry(rawNum)) {
                // This branch tests only possibility, not validity.
                throw new GCPhoneNumberException(ErrorType.NOT_POSSIBLE_FOR_DEVICE_COUNTRY, this.deviceNumber, new GCPhoneNumber(rawNum));
            } else {
                if (validInDeviceCountry(rawNum)) {
                    // The contact number passed in is a valid number for the deviceNumber country. Normalize
                    // the number to E.164 and return it.
                    return parseAsSameCountry(rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
                } else {
                    // Second attempt for local numbers dialed without an area code: the device's
                    // area code is prefixed, e.g. area "202" plus "5550147" gives "2025550147". If
                    // the device has no area code the prefix is "" and this repeats the first
                    // check.
                    if (validInDeviceCountry(deviceNumber.getAreaCode() + rawNum)) {
                        // The number passed in is a possible number for the deviceNumber country. Try and
                        // prepend the area code from the deviceNumber number to the contact number. If this is
                        // valid, we know this number is truly a keeper.
                        return parseAsSameCountry(deviceNumber.getAreaCode() + rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } else {
                        // Raised when the number is neither valid as given nor with the device
                        // area code.
                        throw new GCPhoneNumberException(ErrorType.UNRECOGNIZED_NUMBER, this.deviceNumber, new GCPhoneNumber(rawNum));
                    }
                }
            }
        }
    }

    private boolean hasLeadingPlus(String rawNum) {
        // Precondition: rawNum is non-empty, which toE164 guarantees by its length check.
        return rawNum.charAt(0) == '+';
    }

    private String parseAsLeadingPlus(String rawNum, PhoneNumberUtil.PhoneNumberFormat format) throws GCPhoneNumberException {
        Phonenumber.PhoneNumber number;
        try {
            // A null region is accepted by the library only when the number carries its own
            // country code, as a leading plus does.
            number = phoneUtil.parse(rawNum, null);
        } catch (NumberParseException e) {
            throw new GCPhoneNumberException(ErrorType.PARSE_ERROR_LEADING_PLUS, this.deviceNumber, new GCPhoneNumber(rawNum));
        }

        // isValidNumber checks against the number's own country, not the device's, although
        // failure is reported as INVALID_FOR_DEVICE_COUNTRY.
        if (phoneUtil.isValidNumber(number)) {
            return phoneUtil.format(number, format);
        } else {
            throw new GCPhoneNumberException(ErrorType.INVALID_FOR_DEVICE_COUNTRY, this.deviceNumber, new GCPhoneNumber(rawNum));
        }
    }

    private String parseAsSameCountry( String rawNum, PhoneNumberUtil.PhoneNumberFormat format) throws GCPhoneNumberException {
        Phonenumber.PhoneNumber number;
        try {
            number = phoneUtil.parse(rawNum, this.deviceNumber.getCountryIso());
        } catch (NumberParseException e) {
            throw new GCPhoneNumberException(ErrorType.PARSE_ERROR, this.deviceNumber, new GCPhoneNumber(rawNum));
        }

        if (phoneUtil.isValidNumber(number)) {
            return phoneUtil.format(number, format);
        } else {
            throw new GCPhoneNumberException(ErrorType.INVALID_FOR_DEVICE_COUNTRY, this.deviceNumber, new GCPhoneNumber(rawNum));
        }
    }

    private boolean possibleInDeviceCountry( String rawNum) {
        return phoneUtil.isPossibleNumber(rawNum, this.deviceNumber.getCountryIso());
    }

    /**
     * Parse errors count as not valid instead of propagating, so callers can try a second form of
     * the number.
     */
    private boolean validInDeviceCountry(String rawNum) {
        Phonenumber.PhoneNumber number;
        try {
            number = phoneUtil.parse(rawNum, this.deviceNumber.getCountryIso());
        } catch (NumberParseException e) {
            return false;
        }

        return phoneUtil.isValidNumber(number);
    }

    @Override
    public String toString() {
        return this.deviceNumber.toString();
    }

    public static void main(String[] args) throws GCPhoneNumberException{
        // The "00" international prefix for GB is stripped by the parser, so this yields a +1
        // number.
        final GCPhoneNumber test1 = new GCPhoneNumber("00 1 202 555 0147", "GB");
        System.out.println(test1.toString());

    }
}
