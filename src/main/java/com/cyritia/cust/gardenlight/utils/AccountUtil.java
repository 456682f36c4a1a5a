package com.cyritia.cust.gardenlight.utils;

import java.util.regex.Pattern;

/**
 * Account checks matching the SDK's account rule (Manager.accReg): a mail address, or a phone
 * number as typed, before the "+code-" prefix is put in front of it.
 */
public class AccountUtil {

    private static final Pattern PHONE = Pattern.compile("^\\d[\\d\\-]{5,18}\\d$");

    private static final Pattern EMAIL = Pattern.compile("^[\\d\\w.\\-_]{1,32}@[\\d\\w.\\-_]{1,32}$");

    public static boolean isPhoneNumber(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }
}
