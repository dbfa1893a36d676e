/*
 * Realm model of an issue, plus helper queries that are instance methods but read no field, so any
 * IssueInfo, even a fresh new IssueInfo(), can call them. Each helper opens the default Realm,
 * runs one query or transaction, and closes that instance before returning. Attachments are kept
 * as four RealmLists of UrlInfo, one per media kind, and comments as a RealmList of CommentInfo.
 */
package com.velvetro.cdg.models;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

/**
 * Realm model for an issue with its attachments and comments. The field names are the column
 * names, so renaming one changes the stored schema.
 */
public class IssueInfo extends RealmObject {

    /**
     * As the primary key, no two stored issues can share an id, and getIssue looks issues up by
     * it.
     */
    @PrimaryKey
    private String id;
    /**
     * Display number such as NorPr0005, held separately from the id.
     */
    private String issue_no;
    private String title;
    private String note;
    private String priority;
    /**
     * status and starred are stored as text, not as booleans or numbers.
     */
    private String status;
    private String starred;
    /**
     * Unlike the other scalar fields this is an int, so it reads 0, not null, when never set.
     */
    private int feedback;
    /**
     * Both dates are kept as the strings given and are never parsed here.
     */
    private String createdAt;
    private String open_date;
    private String url;
    private String url_type;
    /**
     * One list per attachment kind; the test reads the uploaded photo's URL from img_urls.
     */
    private RealmList<UrlInfo> img_urls;
    private RealmList<UrlInfo> vid_urls;
    private RealmList<UrlInfo> voi_urls;
    private RealmList<UrlInfo> pdf_urls;
    private RealmList<CommentInfo> comments;

    /**
     * Realm needs a public no-argument constructor.
     */
    public IssueInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIssue_no() {
        return issue_no;
    }

    public void setIssue_no(String issue_no) {
        this.issue_no = issue_no;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStarred() {
        return starred;
    }

    public void setStarred(String starred) {
        this.starred = starred;
    }

    public int getFeedback() {
        return feedback;
    }

    public void setFeedback(int feedback) {
        this.feedback = feedback;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getOpen_date() {
        return open_date;
    }

    public void setOpen_date(String open_date) {
        this.open_date = open_date;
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

    public RealmList<UrlInfo> getImg_urls() {
        return img_urls;
    }

    public void setImg_urls(RealmList<UrlInfo> img_urls) {
        this.img_urls = img_urls;
    }

    public RealmList<UrlInfo> getVid_urls() {
        return vid_urls;
    }

    public void setVid_urls(RealmList<UrlInfo> vid_urls) {
        this.vid_urls = vid_urls;
    }

    public RealmList<UrlInfo> getVoi_urls() {
        return voi_urls;
    }

    public void setVoi_urls(RealmList<UrlInfo> voi_urls) {
        this.voi_urls = voi_urls;
    }

    public RealmList<UrlInfo> getPdf_urls() {
        return pdf_urls;
    }

    public void setPdf_urls(RealmList<UrlInfo> pdf_urls) {
        this.pdf_urls = pdf_urls;
    }

    public RealmList<CommentInfo> getComments() {
        return comments;
    }

    public void setComments(RealmList<CommentInfo> comments) {
        this.comments = comments;
    }

    /**
     * Returns all stored issues, or null, never an empty list, when none exist.
     */
    public ArrayList<IssueInfo> getIssuesList() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<IssueInfo> realmResult = realm.where(IssueInfo.class).findAll();
        // An empty result yields null rather than an empty list; a non-empty one is wrapped
        // directly, without the copyFromRealm step DrawingInfo uses.
        ArrayList<IssueInfo> list = realmResult.size() > 0 ? new ArrayList<IssueInfo>(realmResult) : null;
        realm.close();
        return list;
    }

    /**
     * Returns the stored issue with this id, or null.
     */
    public IssueInfo getIssue(String id) {
        Realm realm = Realm.getDefaultInstance();
        // findFirst gives null when no issue has this id.
        IssueInfo issue = realm.where(IssueInfo.class).equalTo("id", id).findFirst();
        realm.close();
        return issue;
    }

    /**
     * Deletes every stored issue in a transaction of its own.
     */
    public void clearDB() {
        Realm realm = Realm.getDefaultInstance();
        // executeTransaction commits when execute returns and cancels the write if it throws.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Removes IssueInfo rows only; the UrlInfo and CommentInfo objects they link to
                // are separate rows that this query does not select.
                realm.where(IssueInfo.class).findAll().deleteAllFromRealm();
            }
        });
        realm.close();
    }
}
