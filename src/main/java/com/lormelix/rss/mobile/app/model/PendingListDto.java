/*
 * Describes one pending authorization: its transaction id, request text, description, hash
 * algorithm name and an image id. Objects are built through the all-arguments constructor and can
 * be changed later through setters. Its toString shows only the transaction id.
 */
package com.lormelix.rss.mobile.app.model;

public class PendingListDto {
    int transaction_id;
    String request;
    String description;
    String hash_algorithm;
    /**
     * Named in camelCase, unlike the snake_case names of the other fields.
     */
    int imageId;

    /**
     * Because this is the only constructor, Java supplies no no-argument one, so every instance
     * must be given all five values. The values are stored exactly as passed, with nulls allowed
     * for the strings.
     */
    public PendingListDto(int transaction_id, String request, String description, String hash_algorithm,int imageId) {
        this.transaction_id = transaction_id;
        this.request = request;
        this.description = description;
        this.hash_algorithm = hash_algorithm;
        this.imageId=imageId;
    }

    public String getDescription() {
        return description;
    }

    public String getHash_algorithm() {
        return hash_algorithm;
    }

    public int getImageId() {
        return imageId;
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

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setTransaction_id(int transaction_id) {
        this.transaction_id = transaction_id;
    }

    @Override
    public String toString() {
        // Only the id is shown. For example, transaction id 42 gives "id:42", and the request,
        // description, algorithm and image id are left out.
        return "id:" + this.getTransaction_id();
    }
}
