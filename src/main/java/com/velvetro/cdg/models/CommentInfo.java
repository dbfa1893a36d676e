/*
 * A Realm model for one comment, keyed by id. It holds a note, its author, a creation time, an
 * attached url with its type, and DRFdoubt, all stored as strings.
 */
package com.velvetro.cdg.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CommentInfo extends RealmObject {

    private String DRFdoubt;
    private String note;
    private String by;
    /**
     * Only the annotation marks the primary key, wherever the field sits, and its value must be
     * unique among stored comments.
     */
    @PrimaryKey
    private String id;
    private String createdAt;
    private String url;
    private String url_type;

    public CommentInfo() {
    }

    public String getDRFdoubt() {
        return DRFdoubt;
    }

    public void setDRFdoubt(String DRFdoubt) {
        this.DRFdoubt = DRFdoubt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl_type() {
        return url_type;
    }

    public void setUrl_type(String url_type) {
        this.url_type = url_type;
    }
}
