package com.calderix.GCPhoneUtil;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class GCPhoneNumber {
    private transient PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private transient String rawNumber;
    private String rawStringPrefix;
    private Integer rawNumberDigits;
    private String rawNumberFormat;
    private transient Phonenumber.PhoneNumber number;
    private String areaCode;
    private String countryCode;
    private String countryIso;

    public GCPhoneNumber(String rawNumber) {
        if (rawNumber == null) {
            // Using a default value when no number is given.
            rawNumber = "0000000";
        }
        this.rawNumber = rawNumber;
        // Prefix is always exactly 5 chars: longer input keeps its first 5, shorter is left-padded
        // with zeros, e.g. "123" gives "00123".
        if (rawNumber.length() > 5) {
            this.rawStringPrefix = rawNumber.substring(0, 5);
        }
        else  {
            // Right justify with zeros if rawNumber is shorter than 5
            this.rawStringPrefix = String.format("%5s", rawNumber).replace(' ', '0');
        }

        // Digit count and format are computed here so Gson serializes them even though rawNumber
        // itself is transient.
        this.rawNumberDigits = getNumDigits();
        this.rawNumberFormat = getNumberFormat();

    }

    public GCPhoneNumber(String rawNumber, String countryIso) throws IllegalArgumentException {
        // Runs the one-argument constructor first, so the prefix, digit count and format are set
        // from the original argument even when it is null.
        this(rawNumber);

        try {
            // Parsing uses the argument as passed, not the default; a null rawNumber reaches parse
            // here and its failure becomes IllegalArgumentException.
            number = phoneUtil.parse(rawNumber, countryIso);
        } catch (NumberParseException e) {
            throw new IllegalArgumentException();
        }

        // Validity is checked against the regions of the parsed country code, not countryIso, so
        // "00 1 ..." dialed from GB is judged as a +1 number, and a Canadian number is valid too.
        if (!phoneUtil.isValidNumber(number)) {
            throw new IllegalArgumentException();
        }

        // These getters only fill the fields when number is set, which is why they run after
        // parsing; with the one-argument constructor they stay null.
        this.areaCode = getAreaCode();
        this.countryCode = getCountryCode();
        this.countryIso = getCountryIso();
    }

    public String getRawNumber() {
        return this.rawNumber;
    }

    public String getCountryIso() {
        // Requires number to be set; on an instance built from the one-argument constructor number
        // is null and this call throws. The region is the number's own, not its code's main one.
        return phoneUtil.getRegionCodeForNumber(number);
    }

    public String getAreaCode() {
        if (number != null && this.areaCode == null) {
            final String nationalNumber = phoneUtil.getNationalSignificantNumber(number);
            final int areaCodeLength = phoneUtil.getLengthOfNationalDestinationCode(number);
            // A zero destination-code length means the number has no area code, stored as "" so
            // the field is no longer null and is not recomputed.
            if (areaCodeLength > 0) {
                this.areaCode = nationalNumber.substring(0, areaCodeLength);
            } else {
                this.areaCode = "";
            }
        }
        return this.areaCode;
    }

    public String getCountryCode() {
        if (number != null && this.countryCode == null) {
            this.countryCode = Integer.toString(number.getCountryCode());
        }
        return this.countryCode;
    }

    /**
     * Returns the number of digits in a phone number
     * This can be used to compare one number "looks like" another in the context of that number
     * starting with a country code.  This does not say anything about if the number actually exists.
     */
    public int getNumDigits() {
        if (this.rawNumber != null && this.rawNumberDigits == null) {
            int count = 0;
            for (int i = 0; i < this.rawNumber.length(); i++) {
                if (Character.isDigit(this.rawNumber.charAt(i))) {
                    count++;
                }
            }
            this.rawNumberDigits = count;
        }

        return this.rawNumberDigits;
    }

    /**
     * Masks each digit as '_' and keeps other characters, e.g. "(202) 555-0147" gives "(___)
     * ___-____"; length always matches rawNumber.
     */
    public String getNumberFormat() {
        if (this.rawNumber != null && this.rawNumberFormat == null) {
            char tmpstr[] = new char[this.rawNumber.length()];
            for (int i = 0; i < this.rawNumber.length(); i++) {
                char currchar = this.rawNumber.charAt(i);
                if (Character.isDigit(currchar)) {
                    tmpstr[i] = '_';
                } else {
                    tmpstr[i] = currchar;
                }
            }
            this.rawNumberFormat = new String(tmpstr);
        }
        return this.rawNumberFormat;
    }

    @Override
    public String toString() {
        // Transient fields (util, raw number, parsed number) are left out of the JSON.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
