/*
 * Carries one authorization's description, request text, hash algorithm name and transaction id.
 * These are the same values PendingListDto takes in its constructor, minus the image id, and each
 * is set through a setter with no validation.
 */
package com.lormelix.rss.mobile.app.model;

public class AuthorizationInfo {
    String description;
    String hash_algorithm;
    String request;
    /**
     * Defaults to 0 until setTransaction_id is called, since it is a primitive int rather than a
     * nullable object.
     */
    int transaction_id;

    public String getDescription() {
        return description;
    }

    public String getHash_algorithm() {
        return hash_algorithm;
    }

    public String getRequest() {
        return request;
    }

    public int getTransaction_id() {
        return transaction_id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHash_algorithm(String hash_algorithm) {
        this.hash_algorithm = hash_algorithm;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setTransaction_id(int transaction_id) {
        this.transaction_id = transaction_id;
    }
}
