/*
 * Turns a string into the lowercase hex form of its MD5 digest, giving an empty string for null or
 * empty input.
 */
package com.oe.luckysdk;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static String md5(String string) {
       String md5 = "";
        if (TextUtils.isEmpty(string)) {
            return md5;
        }
        MessageDigest md5Algorithm;
        try
        {
            md5Algorithm = MessageDigest.getInstance("MD5");
            //Create MD5 Hash
            byte[] messageDigest =  md5Algorithm.digest( string.getBytes() );
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF reads the signed byte as 0 to 255, so byte -1 becomes "ff"
                // rather than a sign-extended value.
                String hexString = Integer.toHexString(0xFF &  messageDigest[i]);
                // Pads single digits, so 0x0a gives "0a" and the 16 digest bytes yield 32
                // characters.
                if (hexString.length() == 1) {
                  hexString = '0' + hexString;
                }
                md5 += hexString;
            }
            return  md5;
        }
        catch( NoSuchAlgorithmException e ) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, before any digit is appended, so it returns "".
        return  md5;
    }
}
