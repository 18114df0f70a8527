/*
 * Tests GCPhoneNumberUtil with a US device number in area code 202. A number with a leading plus
 * keeps its own country, a national number takes the device country, and a seven-digit local
 * number borrows the device's area code. It also checks that each error type comes first in the
 * exception's JSON text, and that main prints a number dialed from Britain as a US number.
 */
package com.calderix.GCPhoneUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GCPhoneNumberUtilTest {
    private final GCPhoneNumberUtil util;

    public GCPhoneNumberUtilTest() throws GCPhoneNumberException {
        util = new GCPhoneNumberUtil("+1 202 555 0147", "US");
    }

    @Test
    public void normalizesLeadingPlusDeviceCountryAndLocalNumbers() throws GCPhoneNumberException {
        // A leading plus keeps the UK country code 44, whatever the device country is.
        assertEquals("+442079460958", util.toE164("+44 20 7946 0958"));
        assertEquals("+12025550148", util.toE164("(202) 555-0148"));
        // Only seven digits are given, so area code 202 comes from the device number passed to the
        // constructor.
        assertEquals("+12025550148", util.toE164("555-0148"));

        GCPhoneNumberUtil canada = new GCPhoneNumberUtil("(613) 555-0123", "CA");
        // The same local digits take area code 613 from a Canadian device, and country code 1 is
        // shared with the US.
        assertEquals("+16135550148", canada.toE164("555-0148"));
        assertTrue(canada.toString().contains("\"areaCode\":\"613\",\"countryCode\":\"1\",\"countryIso\":\"CA\""));
    }

    @Test
    public void reportsEachErrorType() {
        assertError("TOO_SHORT", "12");
        assertError("PARSE_ERROR_LEADING_PLUS", "+abc");
        // The plus is parsed, but the country and area code do not form a number valid for the
        // device country.
        assertError("INVALID_FOR_DEVICE_COUNTRY", "+1 999 555 0100");
        // Seventeen digits are too many to be a possible number for the device country.
        assertError("NOT_POSSIBLE_FOR_DEVICE_COUNTRY", "12345678901234567");
        assertError("UNRECOGNIZED_NUMBER", "999 555 0100");
        try {
            new GCPhoneNumberUtil("not a number", "US");
            fail();
        } catch (GCPhoneNumberException e) {
            // A device number that cannot be parsed fails in the constructor already, with its own
            // error type.
            assertTrue(e.toString().startsWith("{\"errorType\":\"DEVICE_NUMBER_PARSE_ERROR\""));
        }
    }

    private void assertError(String type, String number) {
        try {
            util.toE164(number);
            fail(number);
        } catch (GCPhoneNumberException e) {
            assertTrue(e.toString(), e.toString().startsWith("{\"errorType\":\"" + type + "\""));
        }
    }

    @Test
    public void mainPrintsTheNumberDialedFromBritainAsAnAmericanOne() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what main prints, and the finally block restores it so
        // later tests print normally.
        System.setOut(new PrintStream(printed));
        try {
            GCPhoneNumberUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("\"areaCode\":\"202\",\"countryCode\":\"1\",\"countryIso\":\"US\""));
    }
}
