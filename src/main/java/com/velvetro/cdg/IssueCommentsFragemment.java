/*
 * Lists the comments of one issue and posts new ones. The issue id comes from the launching
 * intent, and the matching IssueInfo's comments are copied into commentsList, which is what the
 * adapter reads. A send posts the note with the issue id and the current user id. On success the
 * returned comment is appended both to the stored issue's comment list, inside a Realm
 * transaction, and to commentsList, and the list then scrolls to it. Rows whose comment has a url
 * open the viewer that matches its url_type.
 */
package com.velvetro.cdg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * Page 1 of FullIssueView: the issue's comments, and a field to post a new one. A comment with an
 * attachment opens the viewer for its url_type.
 */
public class IssueCommentsFragemment extends Fragment {

    /**
     * Null when the intent has no id or no matching issue; sending is then ignored and the list
     * stays empty.
     */
    IssueInfo info;
    /**
     * A separate copy of the issue's comments, so postComment has to add each new comment here as
     * well as to info.
     */
    ArrayList<CommentInfo> commentsList = new ArrayList<>();
    CommentsAdapter adapter;
    RecyclerView issueCommentList;
    EditText yourComment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issue_comments, container, false);
        // The issue is found as IssueDescriptionFragements finds it.
        String id;
        // When the from_notification extra equals "true", ignoring case, the id is read from the
        // DRFdoubt extra; in every other case it comes from the id extra.
        if (getActivity().getIntent().getStringExtra("from_notification") != null && getActivity().getIntent().getStringExtra("from_notification").equalsIgnoreCase("true"))
            id = getActivity().getIntent().getStringExtra("DRFdoubt");
        else
            id = getActivity().getIntent().getStringExtra("id");
        if (id != null && !id.isEmpty()) {
            info = new IssueInfo().getIssue(id);
        }
        if (info != null && info.getComments() != null) {
            commentsList.addAll(info.getComments());
        }

        yourComment = view.findViewById(R.id.your_comment);
        issueCommentList = view.findViewById(R.id.issue_comment_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end starts the list at the bottom, where the newest comment sits after
        // each append.
        layoutManager.setStackFromEnd(true);
        issueCommentList.setLayoutManager(layoutManager);
        adapter = new CommentsAdapter();
        issueCommentList.setAdapter(adapter);

        view.findViewById(R.id.send_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only note is not sent, but the untrimmed text is what gets
                // posted.
                if (info != null && !yourComment.getText().toString().trim().isEmpty()) {
                    postComment(yourComment.getText().toString());
                    // The field is cleared as soon as the request is sent, not when the response
                    // arrives.
                    yourComment.setText("");
                }
            }
        });
        return view;
    }

    private void postComment(String note) {
        // The endpoint path comes from the add_comment string resource.
        ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.add_comment), ServiceHelper.RequestMethod.POST);
        JSONObject object = new JSONObject();
        try {
            object.put("DRFdoubt", info.getId());
            object.put("note", note);
            object.put("postedBy", new UserInfo().getCurrentUser().getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The whole JSON object is handed over as the request's parameters.
        serviceHelper.addParam(object);
        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String string) {
                try {
                    // The response must hold a "data" object with createdAt, DRFdoubt, id, note
                    // and by; a missing key throws, and the catch below drops the comment without
                    // showing it.
                    final JSONObject object = new JSONObject(string).getJSONObject("data");
                    final CommentInfo comment = new CommentInfo();
                    comment.setCreatedAt(object.getString("createdAt"));
                    comment.setDRFdoubt(object.getString("DRFdoubt"));
                    comment.setId(object.getString("id"));
                    comment.setNote(object.getString("note"));
                    comment.setBy(object.getString("by"));
                    Realm realm = Realm.getDefaultInstance();
                    // Adding to the issue's comment list runs inside a write transaction, as Realm
                    // requires for changes to stored objects.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            info.getComments().add(comment);
                        }
                    });
                    realm.close();
                    // The adapter reads commentsList, so the comment must be added here too for it
                    // to appear.
                    commentsList.add(comment);
                    adapter.notifyDataSetChanged();
                    // size - 1 is the index of the comment just added.
                    issueCommentList.smoothScrollToPosition(commentsList.size() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String string) {
                Toast.makeText(getActivity(), "error occured", Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * Opens the app's viewer for the comment's attachment: audio, video or pdf.
     */
    private void openAttachment(CommentInfo comment) {
        Intent intent;
        // Calling equalsIgnoreCase on the constant means a null url_type does not throw; it falls
        // through to the final else and nothing opens.
        if ("audio".equalsIgnoreCase(comment.getUrl_type())) {
            // The audio player also gets the comment author's name.
            intent = new Intent(getActivity(), AudioPlayDialog.class).putExtra("name", comment.getBy());
        } else if ("video".equalsIgnoreCase(comment.getUrl_type())) {
            intent = new Intent(getActivity(), DoubtVideoActivity.class);
        } else if ("pdf".equalsIgnoreCase(comment.getUrl_type())) {
            intent = new Intent(getActivity(), ViewPdfActivity.class);
        } else {
            return;
        }
        // Each of the three viewers receives the attachment url under the same "url" key.
        startActivity(intent.putExtra("url", comment.getUrl()));
    }

    class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.MatchViewHolder> {

        @Override
        public int getItemCount() {
            // Counts commentsList, never info's list.
            return commentsList.size();
        }

        @Override
        public void onBindViewHolder(MatchViewHolder holder, int position) {
            final CommentInfo commentInfo = commentsList.get(position);
            holder.title.setText(commentInfo.getNote());
            // parse reads only the leading year-to-minute part, so trailing seconds or zone text
            // are ignored, and the time is taken in the device's default zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            try {
                Date d = dateFormat.parse(commentInfo.getCreatedAt());
                // Shows a relative span such as "5 minutes ago" measured from now.
                holder.date.setText(DateUtils.getRelativeTimeSpanString(d.getTime()).toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A comment without a url gets a null listener, which also removes any listener a
            // recycled holder carried from an earlier row.
            holder.itemView.setOnClickListener(commentInfo.getUrl() == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(commentInfo);
                }
            });
        }

        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each row is inflated from comment_list_item, which must contain title and date
            // views.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_list_item, viewGroup, false);
            return new MatchViewHolder(view);
        }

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
