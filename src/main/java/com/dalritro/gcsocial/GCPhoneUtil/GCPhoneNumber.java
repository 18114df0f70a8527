package com.dalritro.gcsocial.GCPhoneUtil;

import com.dalritro.gson.Gson;
import com.dalritro.i18n.phonenumbers.NumberParseException;
import com.dalritro.i18n.phonenumbers.PhoneNumberUtil;
import com.dalritro.i18n.phonenumbers.Phonenumber;

/**
 * Wraps a raw phone number string; only the raw prefix, digit count and format are serialized by
 * Gson when the number is not parsed, and area code, country code and ISO are added once parsing
 * succeeds.
 */
public class GCPhoneNumber {
    
    // transient so that it is not serialized by Gson
    private transient PhoneNumberUtil phoneUtil;
    
    // retains original string (without anything added)
    private transient String rawNumber;
    private String rawStringPrefix;
    /**
     * Set from getNumDigits() in the constructor, so the lazy branch there only ever runs once,
     * before this field is filled.
     */
    private Integer rawNumberDigits; // 123 -> 3, 4.5 -> 2
    private String rawNumberFormat;  // sub all numbers with _ "+234 56-90" -> "+___ __-__"
    
    private transient Phonenumber.PhoneNumber number;
    private String areaCode;
    private String countryCode;
    private String countryIso;
    
    // a null rawNumber is replaced with a placeholder number
    public GCPhoneNumber(String rawNumber) {
        phoneUtil = PhoneNumberUtil.getInstance();
        if(rawNumber == null) {
            // Seven zeros stand in for a missing number so the prefix, digit count and format
            // below never see null.
            rawNumber = "0000000";
        }
        this.rawNumber = rawNumber;
        // Strings longer than five characters keep their first five; shorter ones are left-padded
        // with zeros, e.g. "12" gives "00012".
        if(rawNumber.length() > 5) {
            this.rawStringPrefix = rawNumber.substring(0, 5);
        }
        else {
            this.rawStringPrefix = String.format("%5s", rawNumber).replace(' ', '0');
        }
        // Both calls depend on rawNumber already being assigned above.
        this.rawNumberDigits = getNumDigits();
        this.rawNumberFormat = getNumberFormat();
    }
    
    /**
     * If called with this constructor, a valid phone number must be given.
     */
    public GCPhoneNumber(String rawNumber, String countryIso) throws IllegalArgumentException {
        // Passing a null rawNumber here still gives parse() the null argument, not the
        // placeholder, because the parameter itself is unchanged.
        this(rawNumber); // sets phoneUtil and initial rawNumber
        
        try {
            // Any NumberParseException is turned into an unchecked IllegalArgumentException with
            // no message.
            this.number = phoneUtil.parse(rawNumber, countryIso);
        }
        catch(NumberParseException ne) {
            throw new IllegalArgumentException();
        }
        
        // number must be valid in its region, whichever region of its country code that is
        if(!phoneUtil.isValidNumber(this.number)) {
            throw new IllegalArgumentException();
        }
        
        // These run after number is set, so the lazy getters fill the serialized fields instead of
        // returning null.
        this.areaCode = this.getAreaCode();
        this.countryCode = this.getCountryCode();
        this.countryIso = this.getCountryIso();
    }
    
    public String getRawNumber() {
        return this.rawNumber;
    }
    
    /**
     * Requires number to be set; on an instance built with the one-argument constructor this
     * throws NullPointerException.
     */
    public String getCountryIso() {
        return this.phoneUtil.getRegionCodeForNumber(this.number);
    }
    
    public String getAreaCode() {
        // lazy load
        if(this.number != null && this.areaCode == null) {
            String nationalNumber = this.phoneUtil.getNationalSignificantNumber(this.number);
            // A length of zero means the region has no area code, so an empty string is stored
            // instead of null.
            int areaCodeLength = this.phoneUtil.getLengthOfNationalDestinationCode(this.number);
            if (areaCodeLength > 0) {
                this.areaCode = nationalNumber.substring(0, areaCodeLength);
            }
            else {
                this.areaCode = "";
            }
        }
        return this.areaCode;
    }
    
    public String getCountryCode() {
        if(this.number != null && this.countryCode == null) {
            this.countryCode = Integer.toString(this.number.getCountryCode());
        }
        return this.countryCode;
    }
    
    /**
     * Number of digits in the unformatted phone number (e.g. potential maximum length)
     */
    public int getNumDigits() {
        // Counts only characters for which Character.isDigit holds; "+1 (201)" gives 4.
        if(this.rawNumber != null && this.rawNumberDigits == null) {
            int count = 0;
            for(int i = 0; i < this.rawNumber.length(); i++) {
                if(Character.isDigit(this.rawNumber.charAt(i))) {
                    count += 1;
                }
            }
            this.rawNumberDigits = count;
        }
        return this.rawNumberDigits;
    }
    
    /**
     * Replaces digits in the raw numbers with underscores
     */
    public String getNumberFormat() {
        if(this.rawNumber != null && this.rawNumberFormat == null) {
            // Output keeps the input length, replacing each digit with '_' and copying every other
            // character.
            char[] tmpstr = new char[this.rawNumber.length()];
            for(int i = 0; i < this.rawNumber.length(); i++) {
                char currchar = this.rawNumber.charAt(i);
                if(Character.isDigit(currchar)) {
                    tmpstr[i] = '_';
                }
                else {
                    tmpstr[i] = currchar;
                }
            }
            this.rawNumberFormat = new String(tmpstr);
        }
        return this.rawNumberFormat;
    }
    
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
