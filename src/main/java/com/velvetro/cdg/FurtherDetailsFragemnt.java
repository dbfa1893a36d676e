/*
 * Last step of adding an issue: takes a note, derives a title and issue number, then uploads or
 * saves offline depending on network state. The IssueData it fills is owned by the host AddIssue
 * activity and fetched in onActivityCreated. Online, it posts the attachment bytes to postMedia,
 * then posts the issue with the returned url and fields to postIssue, then opens
 * IssueListActivity. Offline, it copies the IssueData fields into a new OfflineDoubtInfo in Realm
 * and finishes the activity.
 */
package com.velvetro.cdg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.general.IssueData;
import com.velvetro.cdg.models.IssueInfo;
import com.velvetro.cdg.models.OfflineDoubtInfo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FurtherDetailsFragemnt extends Fragment {

    EditText title;
    EditText note;
    /**
     * Shared with AddIssue, so fields set on earlier pages, such as machine, priority and media
     * paths, are read here. It is set in onActivityCreated, before any click can happen.
     */
    IssueData myDoubt;

    public FurtherDetailsFragemnt() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragement_further_details, container, false);

        note = view.findViewById(R.id.note);
        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank or whitespace-only note sets an error on the field and sends or saves
                // nothing.
                if (note.getText().toString().trim().isEmpty()){

                    note.setError("Invalid");
                    return;
                }

                myDoubt.setNote(note.getText().toString().trim());

                // With 2 stored issues and machine "Drill Press" this gives "Issue_3 Drill Press",
                // and underscores replace spaces below: "Issue_3_Drill_Press".
                ArrayList<IssueInfo> issues = new IssueInfo().getIssuesList();
                String title;
                if (issues != null && issues.size() > 0){

                    title = "Issue_" + (issues.size()+1)+ " " + myDoubt.getMachineName();
                }else {
                    title = "Issue_1" + " " + myDoubt.getMachineName();
                }

                title = title.replace(" ","_");

                myDoubt.setTitle(title);

                ConnectivityManager mgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = mgr.getActiveNetworkInfo();

                // No active network, or one not connected, takes the offline branch.
                if (info != null && info.isConnected()){

                    sendData();
                }else {

                    String issueNo ;

                    // The offline number counts stored issues plus queued offline doubts. For
                    // example, 4 issues and 2 offline gives 6, so the suffix is "0007".
                    if (new IssueInfo().getIssuesList() != null){

                        int issueId = new IssueInfo().getIssuesList().size();

                        Realm realm = Realm.getDefaultInstance();
                        RealmResults<OfflineDoubtInfo> offlineDoubts = realm.where(OfflineDoubtInfo.class).findAll();

                        if (offlineDoubts != null && offlineDoubts.size() > 0){

                            issueId = offlineDoubts.size() + issueId;
                        }
                        realm.close();

                        // Issue number is the first 3 characters of the company name, then the
                        // first 2 of the machine name, then the zero-padded count. substring
                        // throws if either name is shorter than that.
                        issueNo = new UserInfo().getCurrentUser().getClient().getCompany_name().substring(0,3)
                                + myDoubt.getMachineName().substring(0,2) + String.format("%04d",(issueId+1));
                    }else {

                        // With no issue list, only queued offline doubts are counted, so the first
                        // one gets "0001".
                        int issueId = 0;

                        Realm realm = Realm.getDefaultInstance();
                        RealmResults<OfflineDoubtInfo> offlineDoubts = realm.where(OfflineDoubtInfo.class).findAll();

                        if (offlineDoubts != null && offlineDoubts.size() > 0){

                            issueId = offlineDoubts.size() + issueId;
                        }
                        realm.close();

                        issueNo = new UserInfo().getCurrentUser().getClient().getCompany_name().substring(0,3)
                                + myDoubt.getMachineName().substring(0,2) + String.format("%04d",(issueId+1));
                    }


                    // issueNo is assigned in both branches above, so the transaction can read it.
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {

                            OfflineDoubtInfo offlineDoubtInfo = new OfflineDoubtInfo();
                            offlineDoubtInfo.setTitle(myDoubt.getTitle());
                            offlineDoubtInfo.setNote(myDoubt.getNote());
                            offlineDoubtInfo.setService(myDoubt.getService());
                            offlineDoubtInfo.setPath(myDoubt.getPath());
                            offlineDoubtInfo.setMachineId(myDoubt.getMachineId());
                            offlineDoubtInfo.setOutputFile(myDoubt.getOutputFile());
                            offlineDoubtInfo.setPriority(myDoubt.getPriority());
                            offlineDoubtInfo.setVideoPath(myDoubt.getVideoPath());
                            offlineDoubtInfo.setPdfPath(myDoubt.getPDFPath());
                            offlineDoubtInfo.setIssue_no(issueNo);

                            realm.copyToRealm(offlineDoubtInfo);
                        }
                    });
                    realm.close();

                    Toast.makeText(getActivity(), "Doubt is saved offline", Toast.LENGTH_LONG).show();
                    // The activity closes right after saving; nothing is uploaded from here.
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host activity to be AddIssue.
        myDoubt = ((AddIssue)getActivity()).getMyDoubt();

        // Restores a note typed earlier when this fragment's view is recreated.
        if (myDoubt.getNote() != null && !myDoubt.getNote().isEmpty()){

            note.setText(myDoubt.getNote());
        }

    }

    /**
     * Sends the issue in two requests: the media upload first, then the issue post that carries
     * the returned url.
     */
    private void sendData(){


        String issue_no ;

        // Unlike the offline path, this number counts only stored issues, so 4 stored issues give
        // suffix "0005".
        if (new IssueInfo().getIssuesList() != null){

            issue_no = new UserInfo().getCurrentUser().getClient().getCompany_name().substring(0,3)
                    + myDoubt.getMachineName().substring(0,2) + String.format("%04d",(new IssueInfo().getIssuesList().size()+1));
        }else {

            issue_no = new UserInfo().getCurrentUser().getClient().getCompany_name().substring(0,3)
                    + myDoubt.getMachineName().substring(0,2) + String.format("%04d",(1));
        }

        ServiceHelper serviceHelper = new ServiceHelper("api/issue/postMedia", ServiceHelper.RequestMethod.POST);

        if (myDoubt.getPath() != null && !myDoubt.getPath().isEmpty()){

            // multipartType is static, and each present attachment overwrites it, along with
            // "type" and "file". The checks run image, audio, video, pdf, so the last present kind
            // is set last.
            ServiceHelper.multipartType = 0;
            serviceHelper.addParam("type", "image");
            serviceHelper.addMultipartParam("file",GetData(myDoubt.getPath()));
        }

        if (myDoubt.getOutputFile() != null && !myDoubt.getOutputFile().isEmpty()){

            ServiceHelper.multipartType = 1;
            serviceHelper.addParam("type", "audio");
            serviceHelper.addMultipartParam("file",GetData(myDoubt.getOutputFile()));
        }

        if (myDoubt.getVideoPath() != null && !myDoubt.getVideoPath().isEmpty()){

            ServiceHelper.multipartType = 2;
            serviceHelper.addParam("type", "video");
            serviceHelper.addMultipartParam("file",GetData(myDoubt.getVideoPath()));
        }

        if (myDoubt.getPDFPath() != null && !myDoubt.getPDFPath().isEmpty()){

            ServiceHelper.multipartType = 3;
            serviceHelper.addParam("type", "pdf");
            serviceHelper.addMultipartParam("file",GetData(myDoubt.getPDFPath()));
        }

        // Shown after the request is built. Every callback path dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Uploading data...");

        serviceHelper.callMultipart(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String result) {

                Log.d("see",result);

                // A reply containing this idle-timeout text is treated as a failed upload. The
                // dialog is closed, and the user can send again.
                if (result.contains("Your socket connection to the server was not read from or written to within the timeout period. Idle connections will be closed")){

                    onFailure(result);
                }else {

                    // This helper shadows the media one and carries the issue fields.
                    final ServiceHelper serviceHelper = new ServiceHelper("api/issue/postIssue", ServiceHelper.RequestMethod.POST);
                    String[] imgUrls = new String[1];
                    String[] vidUrls = new String[1];
                    String[] voiUrls = new String[1];
                    String[] pdfUrls = new String[1];

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject data = jsonObject.getJSONObject("data");

                        // The one "url" from the media reply goes into a one-element array under
                        // the key for each attachment kind present. If the JSON cannot be parsed,
                        // postIssue is still sent without any urls when there is no attachment.
                        if (myDoubt.getPath() != null && !myDoubt.getPath().isEmpty()){

                            imgUrls[0] = data.getString("url");
                            serviceHelper.addParam("img_urls", imgUrls);
                        }

                        if (myDoubt.getOutputFile() != null && !myDoubt.getOutputFile().isEmpty()){

                            voiUrls[0] = data.getString("url");
                            serviceHelper.addParam("voi_urls", voiUrls);
                        }

                        if (myDoubt.getVideoPath() != null && !myDoubt.getVideoPath().isEmpty()){

                            vidUrls[0] = data.getString("url");
                            serviceHelper.addParam("vid_urls", vidUrls);
                        }

                        if (myDoubt.getPDFPath() != null && !myDoubt.getPDFPath().isEmpty()){

                            pdfUrls[0] = data.getString("url");
                            serviceHelper.addParam("pdf_urls", pdfUrls);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse failure, any non-null attachment path, even an empty one,
                        // stops the issue post.
                        if (myDoubt.getPath() != null || myDoubt.getOutputFile() != null || myDoubt.getVideoPath() != null || myDoubt.getPDFPath() != null) {
                            onFailure(result);
                            return;
                        }
                    }

                    // Every issue is sent with this fixed assignee id.
                    serviceHelper.addParam("assigned_to", "59a3a71ea6fb110e64d53909");
                    serviceHelper.addParam("postedBy", new UserInfo().getCurrentUser().getId());
                    // The number computed at the start of sendData, before the media upload.
                    serviceHelper.addParam("issue_no", issue_no);
                    serviceHelper.addParam("machine", myDoubt.getMachineId());
                    serviceHelper.addParam("note", myDoubt.getNote());
                    serviceHelper.addParam("client", new UserInfo().getCurrentUser().getClient().getId());
                    serviceHelper.addParam("priority", myDoubt.getPriority());
                    serviceHelper.addParam("service_area", myDoubt.getService());
                    serviceHelper.addParam("title", myDoubt.getTitle());

                    serviceHelper.callMultipart(new CallWebApiDelegate() {
                        @Override
                        public void onSuccess(String result) {

                            // On success the issue list opens and this activity finishes. ServiceHelper
                            // hands errors here too; a rejected post leaves the user on this page.
                            try {
                                // Only an "is_error" of true counts as rejection; a reply that is
                                // not JSON falls through to success.
                                if (new JSONObject(result).getBoolean("is_error")) {
                                    onFailure(result);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            Toast.makeText(getActivity(), R.string.issue_raised, Toast.LENGTH_LONG).show();

                            startActivity(new Intent(getActivity(),IssueListActivity.class));
                            getActivity().finish();
                        }

                        @Override
                        public void onFailure(String error) {

                            dialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String error) {

                dialog.dismiss();
                Log.d("see",error);
            }
        });
    }

    /**
     * Reads a whole file into memory in 2048-byte chunks.
     */
    public byte[] GetData(String Filepath) {
        byte[] bytes = null;
        try {
            if (Filepath != null && Filepath.length() > 0)

            {
                ByteArrayOutputStream ous = null;
                InputStream ios = null;
                try {
                    File file = new File(Filepath);

                    ous = new ByteArrayOutputStream();
                    ios = new FileInputStream(file);
                    byte[] buffer = new byte[2048];

                    int read = 0;
                    // read returns -1 at end of file, which ends the loop.
                    while ((read = ios.read(buffer)) >= 0) {
                        ous.write(buffer, 0, read);
                    }

                    bytes = ous.toByteArray();
                } finally {
                    try {
                        if (ous != null)
                            ous.close();
                    } catch (IOException e) {
                        // swallow, since not that important
                    }
                    try {
                        if (ios != null)
                            ios.close();
                    } catch (IOException e) {
                        // swallow, since not that important
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged and leaves bytes null.
            e.printStackTrace();
        }

        // Null when the path is null or empty or reading failed; callers pass it to
        // addMultipartParam unchecked.
        return bytes;
    }



}
