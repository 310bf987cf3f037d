/*
 * Mutable holder for an access token and a refresh token, both null until set; a setter-based
 * mapper such as Jackson's ObjectMapper binds the JSON keys access_token and refresh_token from
 * the setter names.
 */
package com.lormelix.rss.mobile.app.model;

/**
 * The token_information object of the authenticate response. The same object is also read as
 * ClientTokenInformationDto, so both declare the same two properties.
 */
public class UserTokenInformationDto {
    /**
     * Package-private, so same-package code can also set them directly.
     */
    String access_token;
    String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    @Override
    public String toString() {
        return "UserTokenInformationDto(access_token=" + this.getAccess_token() + ", refresh_token=" + this.getRefresh_token() + ")";
    }
}
