/*
 * Realm model with no primary key, so identical rows can coexist and each saved issue becomes a
 * new row; the test reads them back in the order they were saved. It mirrors IssueData's fields
 * except machineName, and adds issue_no, the number given when the issue was queued.
 */
package com.velvetro.cdg.models;

import io.realm.RealmObject;

/**
 * Realm model for an issue saved while offline, with its attachments' local file paths. It is
 * uploaded and deleted by UploadDoubtsService.
 */
public class OfflineDoubtInfo extends RealmObject {

    /**
     * In the test this holds a generated title such as Issue_5_Lathe_A.
     */
    private String title;
    private String note;
    private String service;
    private String path;
    private String machineId;
    private String outputFile;
    private String priority;
    private String videoPath;
    /**
     * Spelled pdfPath here but PDFPath in IssueData, so the getter names differ in case.
     */
    private String pdfPath;
    /**
     * Given at save time, and earlier queued rows count toward it: two saves in a row get
     * NorLa0005 and then NorLa0006 in the test.
     */
    private String issue_no;

    /**
     * Realm needs a public no-argument constructor.
     */
    public OfflineDoubtInfo() {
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

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public String getIssue_no() {
        return issue_no;
    }

    public void setIssue_no(String issue_no) {
        this.issue_no = issue_no;
    }
}
