/*
 * Wraps a list of pending authorization entries under the single field authorization_list.
 */
package com.lormelix.rss.mobile.app.model;

import java.util.ArrayList;

public class AuthorizationListDto {
    ArrayList<PendingListDto> authorization_list;

    /**
     * Returns the stored list itself, so changes made to it through the caller show up here too.
     * It is null until a list is set.
     */
    public ArrayList<PendingListDto> getAuthorization_list() {
        return authorization_list;
    }

    public void setAuthorization_list(ArrayList<PendingListDto> authorization_list) {
        this.authorization_list = authorization_list;
    }
}
