/*
 * Holds process-wide mutable static state. Any code can read or reassign these fields, and each
 * starts empty, zero or false until assigned.
 */
package com.lormelix.rss.mobile.app.utilities;

public class statics {

    public static String keyAlgorithm = "";
    public static int keysize = 0;
    public static String keyAlaisSB = "";
    public static String signAlgorithm = "";
    public static String keyAlaisNonSB = "";
    public static boolean userInactive = false;
    public static String fcm = "";
    public static Boolean keysGenerated = false;
    public static Boolean biometricStatus = false;
}
