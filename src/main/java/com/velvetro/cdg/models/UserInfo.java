package com.velvetro.cdg.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for the signed-in user, stored at sign-in and deleted at sign-out.
 */
public class UserInfo extends RealmObject {

    @PrimaryKey
    private String id;
    private String email;
    private ClientInfo client;

    /**
     * Realm needs a public no-argument constructor.
     */
    public UserInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ClientInfo getClient() {
        return client;
    }

    public void setClient(ClientInfo client) {
        this.client = client;
    }

    /**
     * Returns the stored user, or null when nobody is signed in.
     */
    public UserInfo getCurrentUser() {
        Realm realm = Realm.getDefaultInstance();
        UserInfo user = realm.where(UserInfo.class).findFirst();
        realm.close();
        return user;
    }
}
