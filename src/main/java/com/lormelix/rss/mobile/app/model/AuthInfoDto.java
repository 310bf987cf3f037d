/*
 * Declares an empty type with only a no-argument constructor and nothing else.
 */
package com.lormelix.rss.mobile.app.model;

public class AuthInfoDto {

    public AuthInfoDto() {

    }
}
