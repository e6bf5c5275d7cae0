package cz.obranix.mobile.utils;

import android.util.Patterns;

import java.math.BigInteger;
import java.security.SecureRandom;

public class StringUtils {

    private static SecureRandom random = new SecureRandom();

    /**
     * Checks whether string contains a space
     */
    public static boolean hasSpace(String value) {
        return value != null && value.contains(" ");
    }

    /**
     * Removes any whitespace from a given string
     */
    public static String removeWhitespace(String value) {
        if (value != null)
            return value.replaceAll("\\s", "");
        return null;
    }

    /**
     * Checks whether string is a valid web url
     */
    public static boolean isWebUrl(String value) {
        if (hasSpace(value)) {
            return false;
        }

        value = value.toLowerCase();
        return Patterns.WEB_URL.matcher(value).matches();
    }

    /**
     * Generates a random 130-bit token as a base-32 string
     */
    public static String generateSessionToken() {
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Gets next random integer
     */
    public static Integer nextRandomInt() {
        return random.nextInt(9999999);
    }

    /**
     * Gets random number from 0 (inclusive) to given integer (exclusive)
     */
    public static Integer randomIntBelow(Integer number) {
        return random.nextInt(number);
    }
}
