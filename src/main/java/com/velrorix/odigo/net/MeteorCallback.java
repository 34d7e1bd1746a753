/*
 * Receives from Meteor, on the UI thread, each document added, changed or removed in a collection,
 * plus connection open, close and error text.
 */
package com.velrorix.odigo.net;

import org.json.JSONObject;

public interface MeteorCallback {
    void onDataAdded(String collectionName, String documentID, JSONObject newValuesObject);
    void onDataChanged(String collectionName, String documentID, JSONObject updatedValuesObject);
    void onDataRemoved(String collectionName, String documentID);
    void onConnect();
    void onDisconnect();
    void onError(String error);
}
