/*
 * Pairs each constant with a string that getValue returns: digest names in the form
 * MessageDigest.getInstance accepts, and request status texts.
 */
package com.lormelix.rss.mobile.app.utilities;

public enum Enums {

    DIGEST_SHA224("SHA-224"),
    DIGEST_SHA256("SHA-256"),
    DIGEST_SHA384("SHA-384"),
    DIGEST_SHA512("SHA-512"),
    CANCELLED("CANCELLED"),
    EXPIRED("EXPIRED"),
    INVALID("INVALD");

    String value;

    Enums(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
