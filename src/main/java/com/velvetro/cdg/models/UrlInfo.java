package com.velvetro.cdg.models;

import io.realm.RealmObject;

/**
 * Realm model for one attachment of an issue, an element of its img_urls, vid_urls, voi_urls or
 * pdf_urls.
 */
public class UrlInfo extends RealmObject {

    private String url;

    /**
     * Realm needs a public no-argument constructor.
     */
    public UrlInfo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
