/*
 * Uploads issues saved offline to the server from a background Service, one doubt at a time.
 * onStartCommand reads every stored OfflineDoubtInfo, shows a sync notification and starts
 * sendData on the first doubt. sendData posts the doubt's media file and then the issue itself,
 * and each network callback calls sendData again for the next doubt. The chain shares the Realm
 * held in the realm field and its query results, and it closes that Realm and cancels notification
 * 1 once no doubt is left to try. GetData turns a file path into the bytes sent as the multipart
 * file.
 */
package com.velvetro.cdg.general;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.R;
import com.velvetro.cdg.models.OfflineDoubtInfo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDoubtsService extends Service {

    // Stays open while the upload chain reads its live results, and is closed where the chain ends.
    private Realm realm;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returning null means no client can bind, so the service runs only through start requests.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RealmResults<OfflineDoubtInfo> result;
        realm = Realm.getDefaultInstance();
        // findAll has no filter or sort, so every stored doubt is queued.
        result = realm.where(OfflineDoubtInfo.class).findAll();
        // With no doubts, nothing is uploaded and the Realm is closed here, because no callback
        // will run to close it.
        if (result!=null && result.size()>0) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("CDG")
                    .setContentText("Issue sync in progress")
                    .setSmallIcon(R.mipmap.logo);
            // A max of 100, progress 0 and indeterminate true show a moving bar rather than a
            // percentage.
            builder.setProgress(100, 0, true);
            // Id 1 is the notification that every end of the chain cancels.
            notificationManager.notify(1, builder.build());
            // Only the first doubt is started here, and the callbacks pick each later one.
            sendData(result.get(0), notificationManager, result);
        } else {
            realm.close();
        }
        // stopSelf(startId) runs as soon as sendData returns, whether or not the uploads it began
        // have finished.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Takes two steps per doubt. First the media is posted, then the issue is posted with the
     * returned url. On success the doubt is deleted and the chain moves to result.get(0). On
     * failure the doubt is kept and the chain moves to the doubt after it.
     */
    private void sendData(final OfflineDoubtInfo myDoubt, final NotificationManager manager, final RealmResults<OfflineDoubtInfo> result){
        // One media request is built per doubt. The checks below each add a type and a file, in
        // the order image, audio, video, pdf.
        ServiceHelper uploadMedia = new ServiceHelper("api/issue/postMedia", ServiceHelper.RequestMethod.POST);
        if (myDoubt.getPath() != null && !myDoubt.getPath().isEmpty()) {
            // multipartType is a static field on ServiceHelper, so every request shares it. When
            // several paths are set, the last kind checked (pdf over video over audio over image)
            // is the value left for the call.
            ServiceHelper.multipartType = 0;
            uploadMedia.addParam("type", "image");
            // GetData returns null if the file can't be read, and that null is passed on as the
            // file part.
            uploadMedia.addMultipartParam("file", GetData(myDoubt.getPath()));
        }
        if (myDoubt.getOutputFile() != null && !myDoubt.getOutputFile().isEmpty()) {
            ServiceHelper.multipartType = 1;
            uploadMedia.addParam("type", "audio");
            uploadMedia.addMultipartParam("file", GetData(myDoubt.getOutputFile()));
        }
        if (myDoubt.getVideoPath() != null && !myDoubt.getVideoPath().isEmpty()) {
            ServiceHelper.multipartType = 2;
            uploadMedia.addParam("type", "video");
            uploadMedia.addMultipartParam("file", GetData(myDoubt.getVideoPath()));
        }
        if (myDoubt.getPdfPath() != null && !myDoubt.getPdfPath().isEmpty()) {
            ServiceHelper.multipartType = 3;
            uploadMedia.addParam("type", "pdf");
            uploadMedia.addMultipartParam("file", GetData(myDoubt.getPdfPath()));
        }

        // Both outcomes of this call lead to another sendData or to the end of the chain. So every
        // branch must either recurse or close the field Realm and cancel the notification.
        uploadMedia.callMultipart(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String response) {
                // A body with the socket-timeout text counts as not uploaded, a failure: the doubt
                // is kept for the next sync and no issue is posted.
                if (!response.contains("Your socket connection to the server was not read from or written to within the timeout period. Idle connections will be closed")) {
                    //Upload Issue
                    ServiceHelper postIssue = new ServiceHelper("api/issue/postIssue", ServiceHelper.RequestMethod.POST);

                    JSONObject data = null;
                    String[] imgUrls = new String[1];
                    String[] vidUrls = new String[1];
                    String[] voiUrls = new String[1];
                    String[] pdfUrls = new String[1];
                    try {
                        // The media response has one url in data.url. Every media kind set on the
                        // doubt is posted with that same url. If parsing fails, a doubt without
                        // media is still posted, and one with media counts as a failure.
                        data = new JSONObject(response).getJSONObject("data");
                        if (myDoubt.getPath() != null && !myDoubt.getPath().isEmpty()) {
                            imgUrls[0] = data.getString("url");
                            postIssue.addParam("img_urls", imgUrls);
                        }
                        if (myDoubt.getOutputFile() != null && !myDoubt.getOutputFile().isEmpty()) {
                            voiUrls[0] = data.getString("url");
                            postIssue.addParam("voi_urls", voiUrls);
                        }
                        if (myDoubt.getVideoPath() != null && !myDoubt.getVideoPath().isEmpty()) {
                            vidUrls[0] = data.getString("url");
                            postIssue.addParam("vid_urls", vidUrls);
                        }
                        if (myDoubt.getPdfPath() != null && !myDoubt.getPdfPath().isEmpty()) {
                            pdfUrls[0] = data.getString("url");
                            postIssue.addParam("pdf_urls", pdfUrls);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (myDoubt.getPath() != null || myDoubt.getOutputFile() != null || myDoubt.getVideoPath() != null || myDoubt.getPdfPath() != null) {
                            onFailure(response);
                            return;
                        }
                    }


                    // The assignee is a fixed id, the same for every issue.
                    postIssue.addParam("assigned_to", "59a3a71ea6fb110e64d53909");
                    // The poster and client come from the current user when the doubt is sent, not
                    // from when it was saved.
                    postIssue.addParam("postedBy", new UserInfo().getCurrentUser().getId());
                    postIssue.addParam("issue_no", myDoubt.getIssue_no());
                    postIssue.addParam("machine", myDoubt.getMachineId());
                    postIssue.addParam("note", myDoubt.getNote());
                    postIssue.addParam("client", new UserInfo().getCurrentUser().getClient().getId());
                    postIssue.addParam("priority", myDoubt.getPriority());
                    postIssue.addParam("service_area", myDoubt.getService());
                    postIssue.addParam("title", myDoubt.getTitle());

                    postIssue.callMultipart(new CallWebApiDelegate() {
                        @Override
                        public void onSuccess(String response) {
                            // ServiceHelper hands errors to onSuccess too; a rejected post keeps the doubt.
                            try {
                                // A body that isn't JSON, or has no is_error key, throws here. The
                                // catch then lets it fall through to the delete as if the post
                                // succeeded.
                                if (new JSONObject(response).getBoolean("is_error")) {
                                    onFailure(response);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A separate Realm instance runs the delete, so the field instance
                            // behind result stays open for the chain.
                            Realm realm = Realm.getDefaultInstance();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    RealmResults<OfflineDoubtInfo> findResult;
                                    // The delete matches on issue_no, so every stored doubt with
                                    // that number is removed, not only myDoubt.
                                    findResult = realm.where(OfflineDoubtInfo.class).equalTo("issue_no", myDoubt.getIssue_no()).findAll();
                                    findResult.deleteAllFromRealm();
                                }
                            });
                            realm.close();
                            // The deleted doubt has left result, so index 0 is the next pending
                            // doubt: with [A, B, C], deleting A leaves [B, C] and B goes next. If
                            // A had failed earlier in this run, deleting B leaves [A, C] and A is
                            // tried again.
                            if (result.size() > 0)
                                sendData(result.get(0), manager, result);
                            else {
                                manager.cancel(1);
                                // The local Realm is already closed, so the qualified name closes
                                // the field instance the chain ran on.
                                UploadDoubtsService.this.realm.close();
                            }
                        }

                        @Override
                        public void onFailure(String response) {
                            Log.d("see", response);
                            // The failed doubt stays in result, so the next attempt takes the one
                            // after it. After the last one, the chain stops and the notification
                            // is cleared.
                            int next = result.indexOf(myDoubt) + 1;
                            if (result.size() > next)
                                sendData(result.get(next), manager, result);
                            else {
                                manager.cancel(1);
                                // Here realm means the field, because the local instance from
                                // onSuccess is not in scope in this method.
                                realm.close();
                            }
                        }
                    });
                } else {
                    onFailure(response);
                }
            }

            @Override
            public void onFailure(String response) {
                Log.d("see", response);
                // The failed doubt is stepped over. With [A, B] and A failing, next is 1 and B is
                // tried. If B then fails, next is 2, which equals the size, and the chain ends.
                int next = result.indexOf(myDoubt) + 1;
                if (result.size() > next)
                    sendData(result.get(next), manager, result);
                else {
                    manager.cancel(1);
                    realm.close();
                }
            }
        });
    }

    /**
     * Reads the whole file into memory and returns its bytes. A null or empty path, or any
     * exception while reading, gives null.
     */
    public byte[] GetData(String mCurrentPhotoPath) {

        if(mCurrentPhotoPath!=null && mCurrentPhotoPath.length()>0){
            try{
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                //read file and transform it into bytearray:

                InputStream inputStream = new FileInputStream(mCurrentPhotoPath);
                // The file is copied in 2048-byte chunks: a 5000-byte file can take reads of 2048,
                // 2048 and 904 bytes, then read returns -1 and the loop stops.
                byte[] bytes = new byte[2048];
                int bytesRead;
                while ((bytesRead = inputStream.read(bytes)) >= 0) {
                    buffer.write(bytes, 0, bytesRead);
                }
                inputStream.close();
                byte[] data = buffer.toByteArray();

                return data;
            }
            catch (Exception e) {
                e.printStackTrace();

            }
        }

        return null;
    }
}
