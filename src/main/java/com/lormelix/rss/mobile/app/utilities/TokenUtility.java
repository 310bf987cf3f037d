/*
 * Declares a public class in this package with no members.
 */
package com.lormelix.rss.mobile.app.utilities;

public class TokenUtility {
}
