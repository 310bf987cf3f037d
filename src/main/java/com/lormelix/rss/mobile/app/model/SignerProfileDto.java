/*
 * Mutable holder for a signer's name and email; a setter-based mapper binds the JSON keys
 * signerName and signerEmail from the setter names.
 */
package com.lormelix.rss.mobile.app.model;

/**
 * The signer's name and e-mail shown in the drawer header. Both strings stay null until set.
 */
public class SignerProfileDto {
    String signerName;
    String signerEmail;

    public String getSignerEmail() {
        return signerEmail;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerEmail(String signerEmail) {
        this.signerEmail = signerEmail;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }
}
