/*
 * Checks and extracts 17-character alphanumeric codes with two regexes: a full-string check that
 * allows lowercase, and an uppercase-only search.
 */
package com.obsarel.ppycrm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VINValidator {
    private final static String VIN_REGEX = "^[A-Za-z0-9]{17}$";
    private final static String VIN_REGEX2 = "[A-Z0-9]{17}";
    private static final Pattern VIN_PATTERN = Pattern.compile(VIN_REGEX);
    private static final Pattern VIN_PATTERN2 = Pattern.compile(VIN_REGEX2);

    // 检验VIN是否合法
    public static boolean validateVIN(final String vin) {return VIN_PATTERN.matcher(vin).matches();}

    // 自动选择VIN号
    public static String selectVIN(final String s) {
        Matcher matcher = VIN_PATTERN2.matcher(s);
        // find takes the first run of 17 uppercase letters or digits, or the first 17 characters
        // of a longer run, and returns an empty string when there is none.
        return matcher.find()?matcher.group():"";
    }
}
