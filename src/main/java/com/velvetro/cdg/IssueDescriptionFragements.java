/*
 * Shows one stored issue, looked up by an id from the host activity's intent. It fills the labels,
 * priority, star, attachment indicator and relative creation time from an IssueInfo record.
 * onCreateView binds everything and wires click handlers that play voice notes in a dialog, view
 * images in a WebView, or launch video and PDF activities. Star toggles and ratings are written to
 * Realm first and then posted to the server. Audio state is shared across several members: the
 * player, the stream url, a handler and one seek-bar updater. The voice dialog, the async loader,
 * the updater and the lifecycle callbacks all read and reset that state.
 */
package com.velvetro.cdg;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.IssueInfo;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The fragment depends on getActivity().getIntent() for its id, so it only works inside an
 * activity whose launching intent carries the issue extras.
 */
public class IssueDescriptionFragements extends Fragment {
    TextView title, issueNo, description, date;
    TextView priority, currentStatus;
    ImageView priorityImage;
    ImageView starredIssue;
    /**
     * Realm-backed record for the shown issue. It is null when the id is missing or no record
     * matches, and each click handler re-fetches it by id once it stops being valid.
     */
    IssueInfo info;
    /**
     * Key used both to load the record and to reload it when the Realm object is no longer valid.
     */
    String id;
    LinearLayout feedback;
    ImageView star1, star2, star3, star4, star5;

    //audio
    MediaPlayer mediaPlayer = null;
    TextView textPlay;
    ImageView imgPlay, close;
    SeekBar seekBar;
    TextView txtTime;
    /**
     * Stream address of the first voice attachment, set by the voice click handler and read later
     * by loadAudioAsync on a background thread.
     */
    String url;
    /**
     * Created when the fragment is constructed and used only to post and cancel mSeekbarUpdater.
     */
    Handler mHandlerseek = new Handler();

    /**
     * Tracks whether the play button should pause (true) or start (false) on its next tap.
     * onPrepared sets it to true because playback starts automatically.
     */
    boolean isPlay = false;
    /**
     * One shared instance, so removeCallbacks in close, onError and onStop can cancel whatever
     * chain of posts is running.
     */
    private PlaybackUpdaterseek mSeekbarUpdater = new PlaybackUpdaterseek();

    /**
     * Binds the views, loads the issue, fills the labels and registers all click handlers. It may
     * also show the rating dialog before returning the inflated view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_issue_desc, container, false);

        description = view.findViewById(R.id.description);
        date = view.findViewById(R.id.date);
        title = view.findViewById(R.id.title);
        issueNo = view.findViewById(R.id.issue_no);
        priority = view.findViewById(R.id.priority);
        priorityImage = view.findViewById(R.id.priority_type_image);
        starredIssue = view.findViewById(R.id.starred_issue);
        currentStatus = view.findViewById(R.id.current_status);
        feedback = view.findViewById(R.id.feedback);
        star1 = view.findViewById(R.id.star1);
        star2 = view.findViewById(R.id.star2);
        star3 = view.findViewById(R.id.star3);
        star4 = view.findViewById(R.id.star4);
        star5 = view.findViewById(R.id.star5);

        // A notification launch is recognised by a "from_notification" extra equal to "true" in
        // any letter case, and it carries the id under "DRFdoubt". Any other launch reads "id".
        if (getActivity().getIntent().getStringExtra("from_notification") != null && getActivity().getIntent().getStringExtra("from_notification").equalsIgnoreCase("true"))
            id = getActivity().getIntent().getStringExtra("DRFdoubt");
        else
            id = getActivity().getIntent().getStringExtra("id");


        // With a null or empty id nothing is bound and no handlers are set. showFeedback still
        // runs and hides the feedback row because info stays null.
        if (id != null && !id.isEmpty()) {
            info = new IssueInfo().getIssue(id);
            if (info != null) {
                title.setText(info.getTitle());
                issueNo.setText(info.getIssue_no().toUpperCase());
                currentStatus.setText(info.getStatus());

                // The literal text "null" is treated like a missing note, so a serialised null
                // never shows up as the description.
                if (info.getNote() == null || info.getNote().isEmpty() || info.getNote().equalsIgnoreCase("null")) {
                    description.setVisibility(View.GONE);
                } else
                    description.setText(info.getNote());

                // String switch with exact, case-sensitive matches. Only "High", "Medium" and
                // "Low" get their own styling, and any other value, for example "high" or
                // "Urgent", falls to the CRITICAL branch even though default is written first.
                switch (info.getPriority()) {
                    default:
                        priority.setTextColor(Color.parseColor("#ffff4444"));
                        priority.setText("CRITICAL");
                        priorityImage.setImageResource(R.drawable.dot_red);
                        break;
                    case "High":
                        priority.setText("HIGH");
                        priority.setTextColor(Color.parseColor("#ffff8800"));
                        priorityImage.setImageResource(R.drawable.dot_orange);
                        break;
                    case "Medium":
                        priority.setText("MEDIUM");
                        priority.setTextColor(Color.parseColor("#00C626"));
                        priorityImage.setImageResource(R.drawable.dot_dark_green);
                        break;
                    case "Low":
                        priority.setText("LOW");
                        priority.setTextColor(Color.parseColor("#24B56D"));
                        priorityImage.setImageResource(R.drawable.dot_green);
                        break;
                }

                // Only "Yes", in any case, counts as starred. A null or any other value shows the
                // gray star.
                if (info.getStarred() != null && info.getStarred().equalsIgnoreCase("Yes"))
                    starredIssue.setImageResource(R.drawable.ic_star_yellow);
                else
                    starredIssue.setImageResource(R.drawable.ic_star_gray);


                // An else-if chain, so only the first non-empty kind in the order image, voice,
                // video, pdf gets its indicator. An issue with both an image and a voice note
                // shows only the image icon.
                if (info.getImg_urls() != null && info.getImg_urls().size() > 0) {
                    view.findViewById(R.id.file_attached).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.image_attached).setVisibility(View.VISIBLE);
                } else if (info.getVoi_urls() != null && info.getVoi_urls().size() > 0) {
                    view.findViewById(R.id.file_attached).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.voice_attached).setVisibility(View.VISIBLE);
                } else if (info.getVid_urls() != null && info.getVid_urls().size() > 0) {
                    view.findViewById(R.id.file_attached).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.video_attached).setVisibility(View.VISIBLE);
                } else if (info.getPdf_urls() != null && info.getPdf_urls().size() > 0) {
                    view.findViewById(R.id.file_attached).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.pdf_attached).setVisibility(View.VISIBLE);
                }

                // The pattern has minute precision and no zone, so the zone used for each parse
                // decides which instant the same text means.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                try {
                    // This first parse reads the timestamp in the device's default zone. The
                    // "dd MMM" part of the label comes from `d`, in the device zone.
                    Date date = simpleDateFormat.parse(info.getCreatedAt());
                    // The same text is parsed again as UTC, so d treats createdAt as a UTC
                    // wall-clock time. For example, "10:30" in UTC is shown as 16:00 on a device
                    // at UTC+5:30, and the day label follows the local calendar.
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = simpleDateFormat.parse(info.getCreatedAt());
                    simpleDateFormat.setTimeZone(TimeZone.getDefault());
                    // Formatting d in the device zone and parsing it back in that same zone yields
                    // the same instant to the minute, so temp normally equals d. The relative span
                    // is measured from it to now.
                    Date temp = simpleDateFormat.parse(simpleDateFormat.format(d));
                    // The label is the relative phrase from DateUtils, then " on ", then a
                    // two-digit day and a short month name, all uppercased afterwards. A
                    // ParseException leaves the date label unchanged.
                    String dateString = DateUtils.getRelativeTimeSpanString(temp.getTime()) + " on " + DateFormat.format("dd", d) + " " + DateFormat.format("MMM", d);
                    this.date.setText(dateString.toUpperCase());

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // The activity is finished, but execution continues and the click handlers below
                // are still registered before the view is returned.
                Toast.makeText(getActivity(), "Doubt not found", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }

            // Handlers are attached to all four attachment views whatever their visibility. Each
            // one reads element 0 of its list, so it relies on the indicator only being visible
            // when that list is non-empty.
            view.findViewById(R.id.voice_attached).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // A Realm object can become invalid after creation, for example when its row
                    // is deleted or its Realm is closed. The record is then reloaded by id before
                    // any field is read.
                    if (!info.isValid()) {
                        info = new IssueInfo().getIssue(id);
                    }
                    url = info.getVoi_urls().get(0).getUrl();
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.audio_play_dialog);
                    // Back and outside taps cannot dismiss the dialog, so it only closes through
                    // the close button or the player's error listener, both of which cancel the
                    // updater.
                    dialog.setCancelable(false);
                    imgPlay = dialog.findViewById(R.id.imgPlay);
                    close = dialog.findViewById(R.id.close);
                    textPlay = dialog.findViewById(R.id.play_text);
                    txtTime = dialog.findViewById(R.id.txtTime);
                    seekBar = dialog.findViewById(R.id.seekBar);
                    seekBar.setProgress(0);
                    mediaPlayer = new MediaPlayer();
                    // The data source is set on a background thread. prepareAsync() is then called
                    // in onPostExecute on the main thread.
                    new IssueDescriptionFragements.loadAudioAsync().execute();

                    close.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The updater is removed together with stop(). Otherwise it would keep
                            // reading the stopped player and updating a dismissed dialog. The
                            // player is released, so onStop and onPause leave it alone.
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            mHandlerseek.removeCallbacks(mSeekbarUpdater);
                            dialog.dismiss();


                        }
                    });

                    // On a playback or preparation error the updater is cancelled, the player is
                    // released and the field is cleared so the lifecycle callbacks skip it.
                    // Returning false means the player's completion listener is also invoked after
                    // this.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                            mHandlerseek.removeCallbacks(mSeekbarUpdater);
                            mediaPlayer.release();
                            IssueDescriptionFragements.this.mediaPlayer = null;
                            dialog.dismiss();
                            return false;
                        }
                    });


                    // Toggles between pause and start according to isPlay rather than the player's
                    // own state. The icon and text are set more than once, and the last set in
                    // each branch wins.
                    imgPlay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Pausing only calls pause() when the player is actually playing, so a
                            // tap during preparation just flips isPlay and the icon.
                            if (isPlay == true) {
                                isPlay = false;
                                imgPlay.setImageResource(R.drawable.ic_pause_1);
                                textPlay.setText("Pause");
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                    imgPlay.setImageResource(R.drawable.ic_play_1);
                                    textPlay.setText("Play");
                                }
                                imgPlay.setImageResource(R.drawable.ic_play_1);
                            } else {
                                // Resuming starts from the paused position. The seek bar is reset
                                // to 0 only until the next updater tick redraws it from the real
                                // position.
                                isPlay = true;
                                imgPlay.setImageResource(R.drawable.ic_pause_1);
                                textPlay.setText("Pause");

                                AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

                                // Only the music stream volume is checked, because the player was
                                // given STREAM_MUSIC. A volume of zero only warns and playback
                                // still starts.
                                if (currentVolume == 0) {
                                    Toast.makeText(getActivity(), "Please up your device volume", Toast.LENGTH_LONG).show();
                                }

                                mediaPlayer.start();
                                imgPlay.setImageResource(R.drawable.ic_pause_1);
                                seekBar.setProgress(0);
                                mSeekbarUpdater.mBarToUpdate = seekBar;
                                mSeekbarUpdater.txttime = txtTime;
                                // The first tick comes after 100 ms, and PlaybackUpdaterseek then
                                // reschedules itself every 500 ms.
                                mHandlerseek.postDelayed(mSeekbarUpdater, 100);

                            }


                        }
                    });

                    dialog.show();
                }
            });


            // Hands the first video url to DoubtVideoActivity under the "url" extra. Playback
            // happens entirely in that activity.
            view.findViewById(R.id.video_attached).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!info.isValid()) {
                        info = new IssueInfo().getIssue(id);
                    }
                    Intent i = new Intent(getActivity(), DoubtVideoActivity.class);
                    i.putExtra("url", info.getVid_urls().get(0).getUrl());
                    startActivity(i);
                }
            });

            // Shows the first image url in a full-screen WebView dialog. The only way to dismiss
            // it is its close icon, because it is not cancelable.
            view.findViewById(R.id.image_attached).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!info.isValid()) {
                        info = new IssueInfo().getIssue(id);
                    }
                    // The no-title, full-screen theme plus FEATURE_NO_TITLE let the web view take
                    // the whole screen, and bottom gravity anchors the window.
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_with_image);
                    WebView photoView = dialog.findViewById(R.id.photo_view);
                    WebSettings webSettings = photoView.getSettings();
                    // Wide viewport with overview mode scales the page to fit the screen width
                    // first, and the zoom settings let the user pinch or use the controls to
                    // enlarge it.
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);
                    photoView.loadUrl(info.getImg_urls().get(0).getUrl());
                    ImageView close = dialog.findViewById(R.id.close);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            // Opens the first PDF in ViewPdfActivity. The "from_Description" flag tells that
            // activity where the launch came from.
            view.findViewById(R.id.pdf_attached).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!info.isValid()) {
                        info = new IssueInfo().getIssue(id);
                    }

                    // The permission is only checked here, not requested. Without
                    // WRITE_EXTERNAL_STORAGE the user gets a toast and the viewer is not opened.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getActivity(), "File permission is not granted", Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(getActivity(), ViewPdfActivity.class);
                        i.putExtra("from_Description", true);
                        i.putExtra("url", info.getPdf_urls().get(0).getUrl());

                        startActivity(i);
                    }
                }
            });

            // Flips the starred flag locally in a Realm transaction and updates the icon at once,
            // then posts the new value to the server. The server reply is ignored in both
            // callbacks.
            starredIssue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String starred = "No";
                    Realm realm1 = Realm.getDefaultInstance();
                    // A record starred as "Yes" becomes "No"; any other value, including null,
                    // becomes "Yes". The local string starred mirrors what was written so the
                    // request sends the same value.
                    if (info != null && info.getStarred() != null && info.getStarred().equalsIgnoreCase("Yes")) {
                        starred = "No";
                        realm1.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                info.setStarred("No");
                            }
                        });
                        starredIssue.setImageResource(R.drawable.ic_star_gray);
                    } else if (info != null) {
                        starred = "Yes";
                        realm1.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                info.setStarred("Yes");
                            }
                        });
                        starredIssue.setImageResource(R.drawable.ic_star_yellow);
                    }
                    // The Realm opened for this click is closed once both possible transactions
                    // are done.
                    realm1.close();

                    // The request body is {"starred": ..., "_id": ...} sent by POST to the
                    // endpoint named in the set_starred string resource.
                    ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.set_starred), ServiceHelper.RequestMethod.POST);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("starred", starred);
                        jsonObject.put("_id", info.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    serviceHelper.addParam(jsonObject);
                    serviceHelper.call(new CallWebApiDelegate() {
                        @Override
                        public void onSuccess(String data) {
                        }

                        @Override
                        public void onFailure(String data) {
                        }
                    }, true);

                }
            });

        }

        // Draws the rating stars before the rating prompt runs, so a previously rated closed issue
        // shows its stars immediately.
        showFeedback();

        // The prompt appears only for a closed issue whose stored feedback is still 0, meaning it
        // has not been rated yet. After a rating is saved the value is non-zero, so it is not
        // asked again.
        if (info != null && info.getStatus().equalsIgnoreCase("closed") && info.getFeedback() == 0) {
            final Realm realm = Realm.getDefaultInstance();
            new RatingDialog.Builder(getActivity())
                    .positiveButtonTextColor(R.color.colorPrimary)
                    .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                        @Override
                        public void onThresholdCleared(RatingDialog ratingDialog, final float rating, boolean thresholdCleared) {

                            // This Realm instance was opened just before the dialog was built and
                            // is only closed here, after the rating is stored.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    IssueInfo issue = new IssueInfo().getIssue(info.getId());
                                    // Realm keeps an integer, so the float rating is rounded, for
                                    // example 3.5 becomes 4 and 3.4 becomes 3, while the request
                                    // below sends the unrounded float.
                                    issue.setFeedback(Math.round(rating));
                                }
                            });
                            realm.close();

                            // The server endpoint is written inline here, unlike the star toggle
                            // which reads it from a string resource.
                            ServiceHelper serviceHelper = new ServiceHelper("api/query/DRFdoubt",
                                    ServiceHelper.RequestMethod.POST);
                            JSONObject object = new JSONObject();
                            try {
                                object.put("feedback", rating);
                                object.put("_id", info.getId());
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            serviceHelper.addParam(object);
                            serviceHelper.call(new CallWebApiDelegate() {
                                @Override
                                public void onSuccess(String data) {
                                    Toast.makeText(getActivity(), "Thank you for your feedback ", Toast.LENGTH_SHORT).show();
                                    // Redraws the star row from info after the server accepts the
                                    // rating. A failed request shows nothing and leaves the Realm
                                    // value already written.
                                    showFeedback();
                                }

                                @Override
                                public void onFailure(String data) {

                                }
                            }, true);


                            // The dialog is dismissed right after the request is queued, without
                            // waiting for its result.
                            ratingDialog.dismiss();
                        }
                    })
                    .build()
                    .show();
        }
        return view;
    }

    /**
     * Shows the five-star row only for a closed issue and hides it otherwise, including when info
     * is null.
     */
    private void showFeedback() {
        if (info != null && info.getStatus().equalsIgnoreCase("closed")) {
            feedback.setVisibility(View.VISIBLE);
            // The stored feedback is a star count. Values 0 to 4 colour that many stars yellow,
            // starting from the first.
            switch (info.getFeedback()) {
                case 1:
                    star1.setImageResource(R.drawable.ic_star_yellow);
                    star2.setImageResource(R.drawable.ic_star_gray);
                    star3.setImageResource(R.drawable.ic_star_gray);
                    star4.setImageResource(R.drawable.ic_star_gray);
                    star5.setImageResource(R.drawable.ic_star_gray);
                    break;
                case 2:
                    star1.setImageResource(R.drawable.ic_star_yellow);
                    star2.setImageResource(R.drawable.ic_star_yellow);
                    star3.setImageResource(R.drawable.ic_star_gray);
                    star4.setImageResource(R.drawable.ic_star_gray);
                    star5.setImageResource(R.drawable.ic_star_gray);
                    break;
                case 3:
                    star1.setImageResource(R.drawable.ic_star_yellow);
                    star2.setImageResource(R.drawable.ic_star_yellow);
                    star3.setImageResource(R.drawable.ic_star_yellow);
                    star4.setImageResource(R.drawable.ic_star_gray);
                    star5.setImageResource(R.drawable.ic_star_gray);
                    break;
                case 4:
                    star1.setImageResource(R.drawable.ic_star_yellow);
                    star2.setImageResource(R.drawable.ic_star_yellow);
                    star3.setImageResource(R.drawable.ic_star_yellow);
                    star4.setImageResource(R.drawable.ic_star_yellow);
                    star5.setImageResource(R.drawable.ic_star_gray);
                    break;
                case 0:
                    star1.setImageResource(R.drawable.ic_star_gray);
                    star2.setImageResource(R.drawable.ic_star_gray);
                    star3.setImageResource(R.drawable.ic_star_gray);
                    star4.setImageResource(R.drawable.ic_star_gray);
                    star5.setImageResource(R.drawable.ic_star_gray);
                    break;
                // Any other value, including 5 or anything above it and any negative number,
                // lights all five stars.
                default:
                    star1.setImageResource(R.drawable.ic_star_yellow);
                    star2.setImageResource(R.drawable.ic_star_yellow);
                    star3.setImageResource(R.drawable.ic_star_yellow);
                    star4.setImageResource(R.drawable.ic_star_yellow);
                    star5.setImageResource(R.drawable.ic_star_yellow);
                    break;
            }
        } else {
            feedback.setVisibility(View.GONE);
        }
    }

    /**
     * Splits a millisecond count into zero-padded hours, minutes and seconds. For example 125000
     * ms gives 0 h, 2 min and 5 s, so "00:02:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();
        // Hours are not wrapped at 24, so 90000000 ms gives "25:00:00".
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        buf
                .append(String.format("%02d", hours))
                .append(":")
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }


    /**
     * Stopping moves the player to the stopped state and cancels the updater. The player is not
     * released or nulled here.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mHandlerseek.removeCallbacks(mSeekbarUpdater);
        }
    }

    /**
     * Pausing leaves the updater running, so it keeps redrawing the unchanged position until
     * onStop or close cancels it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Inner class reading the fragment's current mediaPlayer on every tick. The two view fields
     * must be assigned before it is first posted.
     */
    private class PlaybackUpdaterseek implements Runnable {
        SeekBar mBarToUpdate = null;
        TextView txttime = null;


        public void run() {
            // Progress is a percentage of the duration, multiplied before dividing so integer
            // division does not truncate to 0. For example 30000 ms of 120000 ms gives 3000000 /
            // 120000 = 25.
            mBarToUpdate.setProgress((100 * mediaPlayer.getCurrentPosition()) / mediaPlayer.getDuration());
            txttime.setText(changeDateFormat(getTimeString((mediaPlayer.getCurrentPosition()))));
            // Reschedules itself every 500 ms, so it runs until one of the removeCallbacks calls
            // cancels it.
            mHandlerseek.postDelayed(this, 500);

        }
    }


    /**
     * The result type is unused: the background step always returns null, and only its side
     * effects on mediaPlayer matter.
     */
    private class loadAudioAsync extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The stream type must be set before the data source is set. Both steps only log
                // failures, so the task always goes on to onPostExecute.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // prepareAsync() lets the stream buffer off the main thread; onPrepared starts it.
                // If setDataSource failed, this throws and is only logged, so nothing plays.
                mediaPlayer.prepareAsync();

                // The listener is attached after prepareAsync(). The player was created on the
                // main thread, so its prepared event is delivered on the main looper, which cannot
                // process it until this method returns.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        seekBar.setProgress(0);
                        mSeekbarUpdater.mBarToUpdate = seekBar;
                        mSeekbarUpdater.txttime = txtTime;
                        mHandlerseek.postDelayed(mSeekbarUpdater, 100);
                        imgPlay.setImageResource(R.drawable.ic_pause_1);
                        isPlay = true;
                        textPlay.setText("Pause");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Reduces an "HH:MM:SS" string to "mm:ss", for example "00:02:05" becomes "02:05". Any hours
     * part is dropped. If parsing fails the method returns an empty string.
     */
    public String changeDateFormat(String s) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        String outputStr = "";
        try {
            // Parsing with "hh" and formatting only minutes and seconds means the hour value never
            // appears in the output.
            Date d = sdf.parse(s);
            SimpleDateFormat sdf1 = new SimpleDateFormat("mm:ss");
            outputStr = sdf1.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputStr;
    }
}
