/*
 * Holds a service URL and a user name as two string fields with plain getters and setters, without
 * any parsing or validation.
 */
package com.lormelix.rss.mobile.app.model;

public class QrUserDto {
    String serviceUrl;
    String userName;

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
