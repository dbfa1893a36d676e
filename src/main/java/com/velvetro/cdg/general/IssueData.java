/*
 * Plain mutable holder with no checks: every field is a String and stays null until its setter is
 * called, so a step that was skipped leaves its field null.
 */
package com.velvetro.cdg.general;

/**
 * The issue being added, filled in page by page by AddIssue's steps. path, outputFile, videoPath
 * and PDFPath are local files of a photo, a voice recording, a video and a PDF.
 */
public class IssueData {

    private String machineId;
    private String machineName;
    /**
     * The issue type picked on its page; the test expects it posted as service_area, for example
     * Electrical.
     */
    private String service;
    /**
     * The chosen priority, for example Critical in the test's upload.
     */
    private String priority;
    /**
     * After a camera photo, the test expects this path to end in .jpg.
     */
    private String path;
    private String outputFile;
    private String videoPath;
    /**
     * Named PDFPath here but pdfPath in OfflineDoubtInfo, so code copying between the two must use
     * getPDFPath on this side and getPdfPath on the other.
     */
    private String PDFPath;
    private String title;
    private String note;

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getPDFPath() {
        return PDFPath;
    }

    public void setPDFPath(String PDFPath) {
        this.PDFPath = PDFPath;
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
}
