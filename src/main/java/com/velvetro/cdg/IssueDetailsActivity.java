/*
 * Shows one issue looked up in Realm by the "id" intent extra, lists its comments, and lets the
 * user post a comment and toggle the issue's star. onCreate binds the views, loads the
 * Realm-managed IssueInfo into the info field and fills the screen from it; the click listeners
 * set up there later read that same field. Posting a comment sends a POST first and, only on
 * success, adds the server's returned comment to both the Realm comment list and the adapter's own
 * list. Toggling the star writes the new value into Realm at once, then POSTs it and ignores the
 * reply. Text fonts come from the Calligraphy context wrapper applied in attachBaseContext.
 */
package com.velvetro.cdg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.CommentInfo;
import com.velvetro.cdg.models.IssueInfo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Fields are filled in onCreate and then shared by the anonymous click listeners and the Realm
 * transactions they start.
 */
public class IssueDetailsActivity extends AppCompatActivity {
    /**
     * Holds the "id" intent extra; when it is null or empty the issue is never looked up and the
     * star listener is never attached.
     */
    String id = null;
    /**
     * Realm-managed object returned by IssueInfo.getIssue, so each change to it (star, new
     * comment) is made inside a Realm transaction.
     */
    IssueInfo info;
    /**
     * Plain ArrayList copy of the issue's comments that backs the adapter; a new comment is added
     * to this list and to the Realm list separately.
     */
    ArrayList<CommentInfo> commentsList;
    CommentsAdapter adapter;
    RecyclerView issueCommentList;
    EditText yourComment;
    Button status;
    TextView title, description;
    TextView date, issueDate;
    ImageView starredIssue;
    Button priority;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_details);
        // The toolbar menu icon acts as a back button.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title_bar = findViewById(R.id.title_bar);
        title_bar.setText("Issue Details");
        id = getIntent().getStringExtra("id");
        TextView title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        date = findViewById(R.id.date);
        issueDate = findViewById(R.id.issue_date);
        status = findViewById(R.id.status);
        priority = findViewById(R.id.priority);
        starredIssue = findViewById(R.id.starred_issue);
        yourComment = findViewById(R.id.your_comment);
        // Opens FullIssueView for the same issue id; this button is hidden further down when the
        // issue has no URL or URL type.
        findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IssueDetailsActivity.this, FullIssueView.class).putExtra("id", id));
            }
        });
        findViewById(R.id.send_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is only whitespace is not sent, but the note that is sent is the
                // untrimmed text.
                if (!yourComment.getText().toString().trim().isEmpty()) {
                    ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.add_comment), ServiceHelper.RequestMethod.POST);
                    JSONObject object = new JSONObject();
                    try {
                        // Request body: "DRFdoubt" carries the issue's id and "postedBy" carries
                        // the logged-in user's id.
                        object.put("DRFdoubt", info.getId());

                        object.put("note", yourComment.getText().toString());

                        object.put("postedBy", new UserInfo().getCurrentUser().getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The input is cleared before the request goes out, so the typed text is gone
                    // even if the call fails.
                    yourComment.setText("");
                    serviceHelper.addParam(object);
                    serviceHelper.call(new CallWebApiDelegate() {
                        @Override
                        public void onSuccess(String string) {
                            try {
                                // The new comment's fields are read from the "data" object of the
                                // response; a missing key throws and is caught below, so nothing
                                // is added.
                                final JSONObject object = new JSONObject(string).getJSONObject("data");
                                Realm realm = Realm.getDefaultInstance();
                                final CommentInfo comment = new CommentInfo();
                                comment.setCreatedAt(object.getString("createdAt"));
                                comment.setDRFdoubt(object.getString("DRFdoubt"));
                                comment.setId(object.getString("id"));
                                comment.setNote(object.getString("note"));
                                comment.setBy(object.getString("by"));
                                // Adding to info's comment list has to happen inside a transaction
                                // because info is managed by Realm.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(@NonNull Realm realm) {
                                        info.getComments().add(comment);
                                    }
                                });
                                realm.close();
                                // The adapter's list is a separate copy, so it also gets the
                                // comment; with three comments after the add, the list scrolls to
                                // position 2, the last row.
                                commentsList.add(comment);
                                adapter.notifyDataSetChanged();
                                issueCommentList.smoothScrollToPosition(commentsList.size() - 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String string) {
                            // A failed call only shows a toast; the text cleared above is not
                            // restored.
                            Toast.makeText(IssueDetailsActivity.this, "error occured", Toast.LENGTH_SHORT).show();
                        }
                    }, true);
                }
            }
        });
        issueCommentList = findViewById(R.id.issue_comment_list);
        issueCommentList.setHasFixedSize(true);
        final LinearLayoutManager commentsThreadLayout = new LinearLayoutManager(IssueDetailsActivity.this);
        commentsThreadLayout.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end keeps the thread anchored at the bottom, so the newest comments
        // show first, like a chat.
        commentsThreadLayout.setStackFromEnd(true);
        issueCommentList.setLayoutManager(commentsThreadLayout);
        if (id != null && !id.isEmpty()) {
            info = new IssueInfo().getIssue(id);
            if (info != null) {
                title.setText(info.getTitle());
                description.setText(info.getNote());
                // Medium and Low get a green button, High orange, and any other priority string is
                // shown as "Critical" in red.
                switch (info.getPriority()) {
                    case "Medium":
                        priority.setText("Medium");
                        priority.setBackgroundResource(R.drawable.btn_green_fill);
                        break;
                    case "Low":
                        priority.setText("Low");
                        priority.setBackgroundResource(R.drawable.btn_green_fill);
                        break;
                    case "High":
                        priority.setText("High");
                        priority.setBackgroundResource(R.drawable.btn_orange_fill);
                        break;
                    default:
                        priority.setText("Critical");
                        priority.setBackgroundResource(R.drawable.btn_red_fill);
                }
                status.setText(info.getStatus());
                // The star value is compared ignoring case; null or anything other than "yes"
                // shows the gray star.
                if (info.getStarred() != null && info.getStarred().equalsIgnoreCase("Yes"))
                    starredIssue.setImageResource(R.drawable.ic_star_yellow);
                else
                    starredIssue.setImageResource(R.drawable.ic_star_gray);
                // The issue_date view shows the issue number rather than a date.
                issueDate.setText(info.getIssue_no());
                commentsList = new ArrayList<>(info.getComments());
                adapter = new CommentsAdapter(commentsList);
                issueCommentList.setAdapter(adapter);
                if (info.getUrl_type() == null || info.getUrl() == null)
                    findViewById(R.id.view).setVisibility(View.GONE);
                // The pattern matches the timestamp up to minutes; parse reads from the start of
                // the string and stops there, and the result is shown as relative time such as "3
                // hours ago".
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                try {
                    Date d = dateFormat.parse(info.getOpen_date());
                    date.setText(DateUtils.getRelativeTimeSpanString(d.getTime()).toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(IssueDetailsActivity.this, "Doubt not found", Toast.LENGTH_SHORT).show();
            // This listener is attached whether or not the issue was found.
            starredIssue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Value sent to the server; it starts as "No" and stays so unless the branch
                    // below sets it to "Yes".
                    String starred = "No";
                    final Realm realm = Realm.getDefaultInstance();
                    // Toggle rule: a stored "Yes" becomes "No", and any other stored value, null
                    // included, becomes "Yes".
                    if (info != null && info.getStarred() != null && info.getStarred().equalsIgnoreCase("Yes")) {
                        starred = "No";
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                info.setStarred("No");
                            }
                        });
                        starredIssue.setImageResource(R.drawable.ic_star_gray);
                    } else if (info != null) {
                        starred = "Yes";
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                info.setStarred("Yes");
                            }
                        });
                        starredIssue.setImageResource(R.drawable.ic_star_yellow);
                    }
                    // The local Realm instance is closed once the star change is written; the view
                    // keeps using the managed info object.
                    realm.close();
                    // The new star value is POSTed after the local change; both callbacks are
                    // empty, so a server failure leaves the local value as it is.
                    ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.set_starred), ServiceHelper.RequestMethod.POST);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("starred", starred);
                        object.put("_id", info.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    serviceHelper.addParam(object);
                    serviceHelper.call(new CallWebApiDelegate() {
                        @Override
                        public void onSuccess(String string) {
                        }

                        @Override
                        public void onFailure(String string) {
                        }
                    }, true);
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Binds each comment's note and relative creation time to a row of the thread.
     */
    class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.MatchViewHolder> {
        /**
         * This is the same list object as commentsList, so comments appended there show up after
         * notifyDataSetChanged.
         */
        ArrayList<CommentInfo> list;

        CommentsAdapter(ArrayList<CommentInfo> matchListList) {
            list = matchListList;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onBindViewHolder(CommentsAdapter.MatchViewHolder holder, int position) {
            CommentInfo commentInfo = list.get(position);
            // A row whose comment or note is null is left unbound.
            if (commentInfo != null && commentInfo.getNote() != null) {
                holder.title.setText(commentInfo.getNote());
                // Uses the same minute-level pattern as the issue's open date; if parsing fails,
                // the row gets the note but no time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                try {
                    Date d = dateFormat.parse(commentInfo.getCreatedAt());
                    holder.date.setText(DateUtils.getRelativeTimeSpanString(d.getTime()).toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public CommentsAdapter.MatchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_list_item, viewGroup, false);
            return new CommentsAdapter.MatchViewHolder(itemView);
        }

        /**
         * Keeps the row's note and time views so binding avoids repeated findViewById calls.
         */
        class MatchViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView date;

            MatchViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                date = itemView.findViewById(R.id.date);
            }
        }
    }
}
