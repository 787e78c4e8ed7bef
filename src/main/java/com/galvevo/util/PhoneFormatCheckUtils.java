package com.galvevo.util;

public class PhoneFormatCheckUtils {

    /**
     * A mainland mobile number: 11 digits starting 13-19.
     */
    public static boolean isMobileNO(String number) {
        return number.matches("1[3-9]\\d{9}");
    }
}
