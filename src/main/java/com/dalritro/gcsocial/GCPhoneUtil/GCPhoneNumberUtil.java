/*
 * Holds one device number, parsed once in the constructor, and routes each toE164 call. Strings
 * starting with + go to parseAsLeadingPlus. Other strings are checked with possibleInDeviceCountry
 * and validInDeviceCountry against the device's region before parseAsSameCountry formats them.
 * Each failure becomes a GCPhoneNumberException naming the device and the offending input. md5 and
 * sanitize stand apart from the device state.
 */
package com.dalritro.gcsocial.GCPhoneUtil;

import com.dalritro.gcsocial.internal.logger;
import com.dalritro.i18n.phonenumbers.NumberParseException;
import com.dalritro.i18n.phonenumbers.PhoneNumberUtil;
import com.dalritro.i18n.phonenumbers.Phonenumber;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GCPhoneNumberUtil {
    private PhoneNumberUtil phoneUtil;
    private GCPhoneNumber deviceNumber;
    /*
     * GCPhoneNumberUtil is a class to help standardize input of phone numbers
     *  into a consistent format.
     * 
     * Once the instance for GCPhoneNumberUtil is created with a valid device
     * phone number, a call to .toE164(String) will attempt to format a raw phone
     * number as an E.164 formatted number.
     * 
     * Numbers with a leading + are parsed on their own; other numbers are
     * interpreted relative to the device number's country (and area code).
     * If the device number could not be parsed, only numbers with a leading +
     * can be formatted.
     */

    // initialize an instance of GCPhoneNumberUtil
    public GCPhoneNumberUtil(String rawNumber, String countryIso) throws GCPhoneNumberException {
        // phoneUtil is the library's shared singleton, so creating many GCPhoneNumberUtil
        // instances does not rebuild its metadata.
        this.phoneUtil = PhoneNumberUtil.getInstance();

        // An invalid or unparseable device number does not stop construction; deviceNumber stays
        // null, which limits toE164 to + numbers and makes getCountryCode, getAreaCode and
        // toString return null.
        try {
        	this.deviceNumber = new GCPhoneNumber(rawNumber, countryIso);
        }
        catch(IllegalArgumentException e) {
        	this.deviceNumber = null;
        }
    }

    public String toE164(String rawNum) throws GCPhoneNumberException {
        // Null and strings under three characters are rejected first, which also guarantees
        // charAt(0) in hasLeadingPlus has a character to read; new GCPhoneNumber(null) substitutes
        // its placeholder, so building the exception itself cannot fail.
        if(rawNum == null || rawNum.length() < 3) {
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.TOO_SHORT, this.deviceNumber, new GCPhoneNumber(rawNum));
        }

        if(hasLeadingPlus(rawNum)) {
            return parseAsLeadingPlus(rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        else {
            // Without a parsed device number there is no region to interpret a national-format
            // number against.
            if(this.deviceNumber == null) {
            	throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.UNRECOGNIZED_NUMBER, this.deviceNumber, new GCPhoneNumber(rawNum));
            }

            // Possibility is checked first, so a number that is the wrong length for the device
            // country reports NOT_POSSIBLE_FOR_DEVICE_COUNTRY rather than UNRECOGNIZED_NUMBER.
            if(this.possibleInDeviceCountry(rawNum)) {
				// The number is tried as given first; if that is not valid, it is retried with the
				// device's area code in front, e.g. area code "201" and input "5550123" become
				// "2015550123". When the library reports no area code, getAreaCode is "", so the
				// retry repeats the same test and falls to UNRECOGNIZED_NUMBER. Only the
				// unprefixed input passes the possibility check.
				if(this.validInDeviceCountry(rawNum)) {
					return parseAsSameCountry(rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
				}
				else if (this.validInDeviceCountry(this.deviceNumber.getAreaCode() + rawNum)) {
					// retry with the device's area code prepended
					return parseAsSameCountry(this.deviceNumber.getAreaCode() + rawNum, PhoneNumberUtil.PhoneNumberFormat.E164);
				}
				else {
					throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.UNRECOGNIZED_NUMBER, this.deviceNumber, new GCPhoneNumber(rawNum));
				}
            }
            else {
                throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.NOT_POSSIBLE_FOR_DEVICE_COUNTRY, this.deviceNumber, new GCPhoneNumber(rawNum));
            }
        }
    }

    /**
     * Returns null whenever the device number could not be parsed.
     */
    public String getCountryCode() {
    	String countryCode = null;
    	if(this.deviceNumber != null) {
    		countryCode = this.deviceNumber.getCountryCode();
    	}
    	return countryCode;
    }
    
    public String getAreaCode() {
    	String areaCode = null;
    	if(this.deviceNumber != null) {
    		areaCode = this.deviceNumber.getAreaCode();
    	}
    	return areaCode;
    }
    

    private boolean hasLeadingPlus(String rawNum) {
        return rawNum.charAt(0) == '+';
    }


    /**
     * Parsing with a null region only succeeds for internationally written numbers, which is why
     * this path is taken only after a leading + was seen.
     */
    private String parseAsLeadingPlus(String rawNum, PhoneNumberUtil.PhoneNumberFormat format) throws GCPhoneNumberException {
        Phonenumber.PhoneNumber number = null;
        try {
            number = this.phoneUtil.parse(rawNum, null);
        }
        catch(NumberParseException e) {
            throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.PARSE_ERROR_LEADING_PLUS, this.deviceNumber, new GCPhoneNumber(rawNum));
        }
        try {
            if(this.phoneUtil.isValidNumber(number)) {
                return this.phoneUtil.format(number, format);
            }
        }
        catch (NullPointerException e) {}
        // Reached for numbers that parsed but are not valid, and they are reported as
        // INVALID_FOR_DEVICE_COUNTRY.
        throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.INVALID_FOR_DEVICE_COUNTRY, this.deviceNumber, new GCPhoneNumber(rawNum));
    }

    /**
     * number remains null only when deviceNumber is null, a case toE164 has already excluded
     * before calling here.
     */
    private String parseAsSameCountry(String rawNum, PhoneNumberUtil.PhoneNumberFormat format) throws GCPhoneNumberException {
        Phonenumber.PhoneNumber number = null;
        if(this.deviceNumber != null) {
	        try {
	        	number = this.phoneUtil.parse(rawNum, this.deviceNumber.getCountryIso());
	        }
	        catch (NumberParseException e) {
	        	throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.PARSE_ERROR, this.deviceNumber, new GCPhoneNumber(rawNum));
	        }
        }
        if(number != null && this.phoneUtil.isValidNumber(number)) {
            return this.phoneUtil.format(number, format);
        }
        else {
			throw new GCPhoneNumberException(GCPhoneNumberException.ErrorType.INVALID_FOR_DEVICE_COUNTRY, this.deviceNumber, new GCPhoneNumber(rawNum));
        }
    }


    /**
     * The library's possibility test is mainly a length check for the region, looser than the
     * validity test used afterwards.
     */
    private boolean possibleInDeviceCountry(String rawNum) {
        boolean isPossible = false;
    	if(this.deviceNumber != null) {
    		isPossible = this.phoneUtil.isPossibleNumber(rawNum, this.deviceNumber.getCountryIso());
    	}
    	return isPossible;
    }

	/**
	 * Parse failures are swallowed and count as not valid, so toE164 can move on to the area-code
	 * retry instead of ending with PARSE_ERROR.
	 */
	private boolean validInDeviceCountry(String rawNum) {
    	boolean isValid = false;
    	if(this.deviceNumber != null) {
    		try {
    			Phonenumber.PhoneNumber number = this.phoneUtil.parse(rawNum, this.deviceNumber.getCountryIso());
    			if(number != null) {
    				isValid = this.phoneUtil.isValidNumber(number);
    			}
    		} catch (NumberParseException e) {}
    	}
    	return isValid;
    }


    public String toString() {
    	String val = null;
    	if(this.deviceNumber != null) {
    		val = this.deviceNumber.toString();
    	}
    	return val;
    }

    public static void main(String[] args) throws GCPhoneNumberException {
        GCPhoneNumber pn = new GCPhoneNumber("00 1 201 555 0123", "GB");
        
        System.out.println(pn.toString());
    }
    
    /**
     * Produces a lowercase hex digest of 32 characters from MD5's 16 bytes, using the platform
     * default charset for the string's bytes. It returns "" for null input or when MD5 is
     * unavailable.
     */
    public String md5(String s) {
    	if(s != null) {
	        try {
	            MessageDigest md = MessageDigest.getInstance("MD5");
	            md.update(s.getBytes());
	            byte[] mdbytes = md.digest();
	    
	            // convert the bytes to hex format
	            StringBuilder sb = new StringBuilder(32);
	            for (byte mdbyte : mdbytes) {
	                // Formatter treats a negative byte as unsigned, so -1 prints as "ff" and 5 as
	                // "05", keeping two characters per byte.
	                sb.append(String.format("%1$02x", mdbyte));
	            }
	            return sb.toString();
	        }
	        catch (NoSuchAlgorithmException e) {
	        	logger.log(e);
	        }
		}
        return "";
    }
    
    /**
     * Keeps only characters Character.isDigit accepts, e.g. "+1 (201) 555" becomes "1201555"; null
     * gives "".
     */
    public String sanitize(String number) {
    	String sanitizedString;
    	if (number == null) {
			sanitizedString = "";
		}
		else {
			// just the digits
			sanitizedString = "";
			for (int i = 0; i < number.length(); i++) {
				char c = number.charAt(i);
				if (Character.isDigit(c)) {
					sanitizedString += c;
				}
			}
		}
    	return sanitizedString;
    }
}
