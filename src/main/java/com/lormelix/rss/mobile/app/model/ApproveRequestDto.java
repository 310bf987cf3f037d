/*
 * Holds the three values of an approval request (the request text, the name of its hash algorithm
 * and an integer transaction id) in fields set and read through plain accessors that do no
 * checking.
 */
package com.lormelix.rss.mobile.app.model;

public class ApproveRequestDto {
    String hash_algorithm;
    String request;
    /**
     * Being an int, this field reads 0 until setTransaction_id is called, so an unset id looks the
     * same as id 0.
     */
    int transaction_id;

    public String getHash_algorithm() {
        return hash_algorithm;
    }

    public String getRequest() {
        return request;
    }

    public int getTransaction_id() {
        return transaction_id;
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
