/*
 * Shows the signed-in client's issues in a list with four filter tabs: active, closed, starred and
 * all. On start it fills the list from the local Realm store. When online it then fetches the
 * issues from the server, replaces the stored copy and filters again. Every filter reads afresh
 * from the Realm store, copies the matches into issueArrayList (the same list object the adapter
 * renders) and notifies the adapter, and setColortoTab highlights the chosen tab. Each row shows
 * title, note, ticket number, priority, one attachment icon, a relative creation time and a star
 * that is toggled locally and posted to the server; tapping a row opens FullIssueView with the
 * issue id.
 */
package com.velvetro.cdg;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.general.NetworkChangeReceiver;
import com.velvetro.cdg.models.IssueInfo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that also serves as the click listener for the four tab buttons; onClick tells them
 * apart by comparing the clicked view with each stored button field.
 */
public class IssueListActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout allIssues, activeIssues, starredIssues, closedIssues;
    RecyclerView issueList;
    RelativeLayout noData;
    /**
     * Backing list for the adapter. Filters must change its contents with clear and addAll rather
     * than assign a new list, because IssueAdapter keeps this exact object and a new one would
     * never be drawn.
     */
    ArrayList<IssueInfo> issueArrayList = new ArrayList<>();
    ShimmerFrameLayout shimmerFrameLayout;
    TextView btnActiveIssues, btnAllIssues, btnstarredIssues, btnClosedIssues;
    IssueAdapter adapter;
    /**
     * True only when nothing was cached at start and the shimmer placeholder was started, so the
     * network callbacks know they must stop it.
     */
    boolean firstloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_list);
        // The menu icon acts as a back button on this screen.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.title_bar)).setText("ISSUES");
        shimmerFrameLayout = findViewById(R.id.shimmer_layout);
        allIssues = findViewById(R.id.layout_all);
        btnAllIssues = findViewById(R.id.btn_all);
        activeIssues = findViewById(R.id.layout_Presentation);
        closedIssues = findViewById(R.id.layout_catalogs);
        starredIssues = findViewById(R.id.layout_Videos);
        btnstarredIssues = findViewById(R.id.btnVideos);
        btnActiveIssues = findViewById(R.id.btnPresentation);
        btnClosedIssues = findViewById(R.id.btnCatalogs);

        btnstarredIssues.setOnClickListener(this);
        btnClosedIssues.setOnClickListener(this);
        btnActiveIssues.setOnClickListener(this);
        btnAllIssues.setOnClickListener(this);

        noData = findViewById(R.id.no_data);
        issueList = findViewById(R.id.issue_list);
        // Item changes never resize the RecyclerView itself, so it can skip a full layout pass on
        // adapter updates.
        issueList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        issueList.setLayoutManager(linearLayoutManager);

        // Cached issues from the Realm store are shown first, before any network call, so the
        // screen still has content offline.
        issueArrayList = new IssueInfo().getIssuesList();
        if (issueArrayList != null && issueArrayList.size() > 0) {
            adapter = new IssueAdapter(issueArrayList);
            issueList.setAdapter(adapter);
            // Starts on the active filter: setActiveDoubts re-reads the store and keeps only
            // issues whose status is not "closed".
            setActiveDoubts();
            noData.setVisibility(View.GONE);
            issueList.setVisibility(View.VISIBLE);
            findViewById(R.id.add_issue).setVisibility(View.VISIBLE);
        } else {
            // A fresh empty list replaces a possible null so the adapter and the later clear and
            // addAll calls always have an object to work on.
            issueArrayList = new ArrayList<>();
            adapter = new IssueAdapter(issueArrayList);
            issueList.setAdapter(adapter);
            issueList.setVisibility(View.GONE);
            findViewById(R.id.add_issue).setVisibility(View.GONE);
            // INVISIBLE rather than GONE hides the tab bar while keeping its space in the layout.
            findViewById(R.id.llBtn).setVisibility(View.INVISIBLE);
        }
        // With a cache the refresh runs quietly behind the shown list; without one the shimmer
        // stands in for the list until the first response arrives.
        if (NetworkChangeReceiver.isOnline(this)) {
            if (issueArrayList != null && issueArrayList.size() > 0) {
                loadIssues();
            } else {
                firstloading = true;
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                issueList.setVisibility(View.GONE);
                shimmerFrameLayout.startShimmerAnimation();
                loadIssues();
            }
        } else {
            // Offline with nothing cached, only the empty-state view is shown, and tapping it
            // opens the add screen.
            if (issueArrayList != null && issueArrayList.size() == 0)
                noData.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.add_issue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish removes this screen from the back stack, so it is not left behind the add
                // screen.
                startActivity(new Intent(IssueListActivity.this, AddIssue.class));
                finish();
            }
        });
        // Tapping the empty-state view also opens the add screen, so an empty list leads straight
        // to creating an issue.
        findViewById(R.id.no_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IssueListActivity.this, AddIssue.class));
                finish();
            }
        });
    }

    /**
     * Fetches every issue for the current user's client with a POST to the endpoint named by the
     * get_doubts string resource; a good response replaces the whole Realm copy of IssueInfo.
     */
    private void loadIssues() {
        ServiceHelper serviceHelper = new ServiceHelper(this.getString(R.string.get_doubts), ServiceHelper.RequestMethod.POST);
        // The "where" parameter carries the client id of the stored current user; getCurrentUser
        // must return a user with a client, or this throws before any request is sent.
        serviceHelper.addParam("where", new UserInfo().getCurrentUser().getClient().getId());
        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String data) {
                try {
                    // The shimmer is only running when firstloading was set in onCreate.
                    if (firstloading) {
                        shimmerFrameLayout.setVisibility(View.GONE);
                        shimmerFrameLayout.stopShimmerAnimation();
                    }
                    JSONObject jsonObject = new JSONObject(data);
                    // Only an error flag with no data payload shows the server message; an error
                    // flag that still carries data falls through and is stored.
                    if (jsonObject.getBoolean("is_error") && jsonObject.isNull("data"))
                        Toast.makeText(IssueListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    else {
                        // If "data" is missing or is not an array this throws, and the catch below
                        // drops the response without touching the store or the screen.
                        final JSONArray docs = jsonObject.getJSONArray("data");
                        // Clearing first means issues the server no longer returns disappear from
                        // the store instead of lingering beside the updated ones.
                        new IssueInfo().clearDB();
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                // Inserts each JSON object or updates the record with the same
                                // primary key, all inside one write transaction.
                                realm.createOrUpdateAllFromJson(IssueInfo.class, docs);
                            }
                        });
                        // Closes the Realm instance opened just above; Realm instances are
                        // reference counted per thread, so each getDefaultInstance needs its own
                        // close.
                        realm.close();
                        // Refilled in place from the store so the adapter, which holds this same
                        // list, sees the new rows.
                        issueArrayList.clear();
                        ArrayList<IssueInfo> issueInfos = new IssueInfo().getIssuesList();
                        if (issueInfos != null) {
                            issueArrayList.addAll(issueInfos);
                        }

                        if (issueArrayList != null && issueArrayList.size() > 0) {
                            // Narrows the list to active issues and notifies the adapter, matching
                            // the default tab.
                            setActiveDoubts();
                            noData.setVisibility(View.GONE);
                            issueList.setVisibility(View.VISIBLE);
                            findViewById(R.id.add_issue).setVisibility(View.VISIBLE);
                            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);

                        } else {
                            noData.setVisibility(View.VISIBLE);
                            issueList.setVisibility(View.GONE);
                            findViewById(R.id.add_issue).setVisibility(View.GONE);
                            findViewById(R.id.llBtn).setVisibility(View.INVISIBLE);


                        }
                    }
                } catch (Exception je) {
                    // Any JSON or store error is only logged; the screen keeps its previous state.
                    je.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                // On failure the cached list, if any, stays on screen and the error text appears
                // as a toast.
                if (firstloading) {
                    shimmerFrameLayout.stopShimmerAnimation();
                }
                Toast.makeText(IssueListActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }, false);
    }

    @Override
    public void onClick(View v) {
        // Each tab rebuilds its result from the full Realm list, not from what is currently shown,
        // so switching tabs in any order gives the same rows.
        if (v == btnstarredIssues) {
            ArrayList<IssueInfo> issueInfos = new IssueInfo().getIssuesList();
            ArrayList<IssueInfo> infos = new ArrayList<>();
            for (int i = 0; i < issueInfos.size(); i++) {
                // Calling equalsIgnoreCase on the "Yes" literal lets an issue whose starred value
                // is null count as not starred; "yes" or "YES" also match.
                if ("Yes".equalsIgnoreCase(issueInfos.get(i).getStarred()))
                    infos.add(issueInfos.get(i));
            }

            // When nothing matches, issueArrayList keeps its old rows, but the list is hidden and
            // the empty-state view shown in its place.
            if (infos.size() > 0) {
                findViewById(R.id.add_issue).setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
                issueList.setVisibility(View.VISIBLE);
                issueArrayList.clear();
                issueArrayList.addAll(infos);
                // The adapter holds issueArrayList itself, so notifying it is enough to redraw
                // with the filtered rows.
                adapter.notifyDataSetChanged();
            } else {
                findViewById(R.id.add_issue).setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
                issueList.setVisibility(View.GONE);
            }
            // Starred is index 2 in setColortoTab.
            setColortoTab(2);
        } else if (v == btnActiveIssues) {
            setActiveDoubts();
            setColortoTab(0);
        } else if (v == btnClosedIssues) {
            ArrayList<IssueInfo> issueInfos = new IssueInfo().getIssuesList();
            ArrayList<IssueInfo> infos = new ArrayList<>();
            for (int i = 0; i < issueInfos.size(); i++) {
                // Status is compared ignoring case, so "Closed" and "CLOSED" both count; every
                // stored issue needs a non-null status here.
                if (issueInfos.get(i).getStatus().equalsIgnoreCase("closed"))
                    infos.add(issueInfos.get(i));
            }

            if (infos.size() > 0) {
                findViewById(R.id.add_issue).setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
                issueList.setVisibility(View.VISIBLE);
                issueArrayList.clear();
                issueArrayList.addAll(infos);
                adapter.notifyDataSetChanged();

            } else {
                findViewById(R.id.add_issue).setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
                issueList.setVisibility(View.GONE);
            }
            setColortoTab(1);
        } else if (v == btnAllIssues) {
            issueArrayList.clear();
            // All stored issues, unfiltered.
            issueArrayList.addAll(new IssueInfo().getIssuesList());

            if (issueArrayList.size() > 0) {
                findViewById(R.id.add_issue).setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
                issueList.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            } else {
                findViewById(R.id.add_issue).setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
                issueList.setVisibility(View.GONE);
            }
            setColortoTab(3);
        }
    }

    /**
     * Shows issues whose status is anything other than "closed", ignoring case; an issue with
     * status "open" or "pending" counts as active. The active tab, the start screen and each
     * network refresh all use it.
     */
    private void setActiveDoubts() {
        ArrayList<IssueInfo> issueInfos = new IssueInfo().getIssuesList();
        ArrayList<IssueInfo> infos = new ArrayList<>();
        for (int i = 0; i < issueInfos.size(); i++) {
            if (!issueInfos.get(i).getStatus().equalsIgnoreCase("closed"))
                infos.add(issueInfos.get(i));
        }
        // Unlike the other filters, this one does not hide the add button when no active issue
        // exists.
        if (infos.size() > 0) {
            findViewById(R.id.add_issue).setVisibility(View.VISIBLE);

            issueArrayList.clear();
            issueArrayList.addAll(infos);
            noData.setVisibility(View.GONE);
            issueList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            noData.setVisibility(View.VISIBLE);
            issueList.setVisibility(View.GONE);
        }

    }

    /**
     * Adapter over a list owned by the activity; it never copies the list, so every change must go
     * through that same object followed by a notify call.
     */
    class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.MatchViewHolder> {

        /**
         * Position of the last bound row, used to pick the direction of the entry animation; -1
         * makes the very first bind slide down.
         */
        private int lastPosition = -1;
        ArrayList<IssueInfo> list;

        class MatchViewHolder extends RecyclerView.ViewHolder {
            TextView title, description, date, priority;
            TextView commentCount;
            ImageView starredIssue, audio, video, image, star1, star2, star3, star4, star5, pdf, priorityImage;
            RelativeLayout issueCard;
            TextView ticketNo;

            MatchViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                description = itemView.findViewById(R.id.description);
                date = itemView.findViewById(R.id.date);
                priority = itemView.findViewById(R.id.priority);
                audio = itemView.findViewById(R.id.audio_attached);
                video = itemView.findViewById(R.id.video_attched);
                image = itemView.findViewById(R.id.image_attched);
                pdf = itemView.findViewById(R.id.pdf_attached);
                starredIssue = itemView.findViewById(R.id.starred_issue);
                issueCard = itemView.findViewById(R.id.issuecard);
                priorityImage = itemView.findViewById(R.id.priority_type_image);
                ticketNo = itemView.findViewById(R.id.issue_no);
            }
        }

        /**
         * Keeps the given list by reference.
         */
        IssueAdapter(ArrayList<IssueInfo> contactList) {
            this.list = contactList;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onBindViewHolder(final MatchViewHolder holder, final int i) {
            final IssueInfo info = list.get(i);
            // A row whose issue or title is null skips all the binding below; only the entry
            // animation runs.
            if (info != null && info.getTitle() != null) {
                holder.title.setText(info.getTitle());
                // A note that is null, empty or the literal text "null" hides the description line
                // so no placeholder text shows.
                if (info.getNote() != null && !info.getNote().isEmpty() && !info.getNote().equalsIgnoreCase("null")) {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(info.getNote());
                } else
                    holder.description.setVisibility(View.GONE);

                // getIssue_no must be non-null; the ticket number is shown in upper case.
                holder.ticketNo.setText(info.getIssue_no().toUpperCase());
                // Matching is exact and case-sensitive. A null priority makes the String switch
                // throw, and any other value, such as "high" or "Urgent", falls to the default and
                // is shown as CRITICAL in red.
                switch (info.getPriority()) {
                    case "High":
                        holder.priority.setText("HIGH");
                        holder.priority.setTextColor(Color.parseColor("#ffff8800"));
                        holder.priorityImage.setImageResource(R.drawable.dot_orange);
                        break;
                    case "Low":
                        holder.priority.setText("LOW");
                        holder.priority.setTextColor(Color.parseColor("#24B56D"));
                        holder.priorityImage.setImageResource(R.drawable.dot_green);
                        break;
                    case "Medium":
                        holder.priority.setText("MEDIUM");
                        holder.priority.setTextColor(Color.parseColor("#00C626"));
                        holder.priorityImage.setImageResource(R.drawable.dot_dark_green);
                        break;
                    default:
                        holder.priority.setTextColor(Color.parseColor("#ffff4444"));
                        holder.priority.setText("CRITICAL");
                        holder.priorityImage.setImageResource(R.drawable.dot_red);
                        break;
                }
                // Only one attachment icon is shown, chosen in the order image, video, voice, pdf;
                // an issue with both images and a pdf shows only the image icon. Every branch sets
                // all four views because holders are reused across rows.
                if (info.getImg_urls() != null && info.getImg_urls().size() > 0) {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.video.setVisibility(View.GONE);
                    holder.audio.setVisibility(View.GONE);
                    holder.pdf.setVisibility(View.GONE);
                } else if (info.getVid_urls() != null && info.getVid_urls().size() > 0) {
                    holder.audio.setVisibility(View.GONE);
                    holder.video.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);
                    holder.pdf.setVisibility(View.GONE);
                } else if (info.getVoi_urls() != null && info.getVoi_urls().size() > 0) {
                    holder.audio.setVisibility(View.VISIBLE);
                    holder.video.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                    holder.pdf.setVisibility(View.GONE);
                } else if (info.getPdf_urls() != null && info.getPdf_urls().size() > 0) {
                    holder.audio.setVisibility(View.GONE);
                    holder.video.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                    holder.pdf.setVisibility(View.VISIBLE);

                }
                else {
                    holder.video.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                    holder.audio.setVisibility(View.GONE);
                    holder.pdf.setVisibility(View.GONE);
                }
                // Both icons are set explicitly so a recycled holder never keeps the star of an
                // earlier row.
                if (info != null && info.getStarred() != null && info.getStarred().equalsIgnoreCase("Yes"))
                    holder.starredIssue.setImageResource(R.drawable.ic_star_yellow);
                else
                    holder.starredIssue.setImageResource(R.drawable.ic_star_gray);
                holder.issueCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scene transitions need API 21; the card is the shared element, matched
                        // by its transition name in the opened screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Bundle bndlanimation = ActivityOptions.makeSceneTransitionAnimation(IssueListActivity.this, holder.issueCard, holder.issueCard.getTransitionName()).toBundle();
                            // A Realm object's isValid turns false once its record is deleted or
                            // its Realm is closed; the id is then taken from whatever now sits at
                            // this position in the list.
                            if (info.isValid()) {
                                startActivity(new Intent(IssueListActivity.this, FullIssueView.class).putExtra("id", info.getId()), bndlanimation);
                            } else
                                startActivity(new Intent(IssueListActivity.this, FullIssueView.class).putExtra("id", list.get(i).getId()), bndlanimation);
                        } else {
                            startActivity(new Intent(IssueListActivity.this, FullIssueView.class).putExtra("id", info.getId()));

                        }
                    }
                });

                // The pattern covers only the first sixteen characters, up to minutes;
                // SimpleDateFormat.parse(String) stops there and ignores any trailing seconds or
                // zone text.
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                Date createdDate = null;
                try {
                    // This parse uses the device zone with no conversion. The day and month shown
                    // after "on" come from the UTC reading below, in the device zone.
                    createdDate = simpleDateFormat.parse(info.getCreatedAt());

                    // The stored timestamp is UTC; convert it to local time for the relative span
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Worked example: a stored time of 10:30 read as UTC, on a device in a
                    // UTC+5:30 zone, becomes the instant shown locally as 16:00.
                    Date utcDate = simpleDateFormat.parse(info.getCreatedAt());

                    // Switching back to the device zone makes format render utcDate as local
                    // wall-clock time.
                    simpleDateFormat.setTimeZone(TimeZone.getDefault());
                    String localDateText = simpleDateFormat.format(utcDate);


                    // Formatting in the local zone and parsing back in that zone gives the same
                    // instant as utcDate, at minute precision. That instant is what the
                    // relative span is measured from.
                    Date startDate = simpleDateFormat.parse(localDateText);

                    long startDateLong = startDate.getTime();

                    // The span is measured against the current time, giving text such as "2 hours
                    // ago", or "in 5 minutes" for a time ahead of the clock.
                    CharSequence parsedDate = DateUtils.getRelativeTimeSpanString(startDateLong);
                    // Day number and short month name follow "on"; the whole text is then
                    // upper-cased before display.
                    String result = parsedDate + " on " + DateFormat.format("dd", utcDate) + " " + DateFormat.format("MMM", utcDate);
                    holder.date.setText(result.toUpperCase());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                holder.starredIssue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the star: the local Realm record and the icon change at once,
                        // then the new value is posted to the server without waiting for or
                        // reacting to the reply.
                        Realm realm = Realm.getDefaultInstance();
                        String starred = "Yes";
                        if (info.getStarred() != null && info.getStarred().equalsIgnoreCase("Yes")) {
                            starred = "No";
                            // Realm managed objects can only be changed inside a write
                            // transaction, so the setter runs in executeTransaction.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    info.setStarred("No");
                                }
                            });
                            holder.starredIssue.setImageResource(R.drawable.ic_star_gray);
                        } else {
                            starred = "Yes";
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    info.setStarred("Yes");
                                }
                            });
                            holder.starredIssue.setImageResource(R.drawable.ic_star_yellow);
                        }
                        realm.close();
                        // The body carries the new starred value and the issue's _id. Both
                        // callbacks are empty, and the next loadIssues replaces the local value
                        // with whatever the server returns.
                        ServiceHelper serviceHelper = new ServiceHelper("api/query/DRFdoubt", ServiceHelper.RequestMethod.POST);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("starred", starred);
                            jsonObject.put("_id", info.getId());
                        } catch (Exception je) {
                            je.printStackTrace();
                        }
                        serviceHelper.addParam(jsonObject);
                        serviceHelper.call(new CallWebApiDelegate() {
                            @Override
                            public void onSuccess(String data) {

                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        }, true);
                    }
                });
            }

            // A row bound at a higher position than the last one slides down, and any other slides
            // up; binding 5 after 4 slides down, then scrolling back to bind 3 slides up.
            Animation animation = AnimationUtils.loadAnimation(IssueListActivity.this, (i > lastPosition) ? R.anim.slide_down : R.anim.slide_up);
            holder.itemView.startAnimation(animation);
            lastPosition = i;
        }

        @Override
        public void onViewDetachedFromWindow(MatchViewHolder holder) {
            // Stops a running slide so a detached view is not reused mid-animation.
            holder.itemView.clearAnimation();
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false because the RecyclerView adds the view to itself.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.issue_list_item, viewGroup, false);

            return new MatchViewHolder(itemView);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its custom fonts apply to views inflated
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Highlights exactly one tab with colorPrimary and dims the other three with colorPrimaryDark.
     * Index 0 is active, 1 closed, 2 starred and 3 all, and any other index highlights active like
     * 0.
     */
    private void setColortoTab(int position) {
        switch (position) {
            case 0:
                allIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                closedIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                starredIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                activeIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;
            case 1:
                allIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                closedIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                starredIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                activeIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case 2:
                allIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                closedIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                starredIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                activeIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case 3:
                allIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                closedIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                starredIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                activeIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            default:
                allIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                closedIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                starredIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                activeIssues.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }
}
