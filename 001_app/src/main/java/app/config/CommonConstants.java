/*
 * Holds one public static string value that other code reads by name.
 */
package app.config;

public abstract class CommonConstants {
    public static String COMMON_CALL_NUMBER = "common-Callnumber";
}
