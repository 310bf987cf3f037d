/*
 * Mutable holder for a signer's email and phone number; AuthMsg fills it with ObjectMapper and
 * shows only the phone number.
 */
package com.lormelix.rss.mobile.app.model;

/**
 * The signer record from the signer detail endpoint. Both strings stay null until set.
 */
public class SignerDetailDto {
    String email;
    String phoneNo;

    /**
     * Lets a mapper build an empty instance first.
     */
    public SignerDetailDto() {

    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }
}
