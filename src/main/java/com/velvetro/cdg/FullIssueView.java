/*
 * Shows one issue as two swipeable pages, description then comments, and keeps the two tab headers
 * coloured to match the visible page. When the intent's "from_notification" extra is "true", it
 * first fetches the issue from the server by the "DRFdoubt" extra and upserts the reply into
 * Realm. Only after that does it attach the pager adapter and jump to comments. Otherwise it
 * attaches the adapter at once and reads the issue locally by the "id" extra. In the notification
 * case, both back and the menu button open HomeScreen and finish instead of popping the stack.
 */
package com.velvetro.cdg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.IssueInfo;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FullIssueView extends AppCompatActivity {

    /**
     * Built once in onCreate, but only handed to the pager after the data path for the launch case
     * is settled.
     */
    MyPageAdapter pageAdapter;
    ViewPager pager;
    LinearLayout layoutComments;
    TextView btnComments;
    LinearLayout layoutDesc;
    TextView btnDesc;

    /**
     * Stays null unless the issue id is found by IssueInfo.getIssue; title and comment count are
     * only updated when it is set.
     */
    IssueInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_issue_view);

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same test as onBackPressed, so the menu button and system back behave alike.
                if (getIntent().getStringExtra("from_notification") != null &&
                        getIntent().getStringExtra("from_notification").equalsIgnoreCase("true")){
                    startActivity(new Intent(FullIssueView.this,HomeScreen.class));
                    finish();
                }else {
                    onBackPressed();
                }
            }
        });

        layoutComments = findViewById(R.id.layout_comments);
        layoutDesc = findViewById(R.id.layout_desc);

        btnDesc = findViewById(R.id.btn_desc);
        btnComments = findViewById(R.id.btn_comments);
        final TextView title = findViewById(R.id.title_bar);
        title.setText("Issue Details");

        // List order fixes the page indexes: 0 is description and 1 is comments, which
        // setColortoTab and both tab buttons rely on.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new IssueDescriptionFragements());
        fragments.add(new IssueCommentsFragemment());

        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);

        pager = findViewById(R.id.frame);

        // Swipes recolour the tabs here, while tab taps call setColortoTab directly before
        // scrolling.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                setColortoTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColortoTab(1);
                pager.setCurrentItem(1, true);
            }
        });

        btnDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColortoTab(0);
                pager.setCurrentItem(0, true);
            }
        });

        // Read here but used only in the non-notification branch.
        String id = getIntent().getStringExtra("id");

        if (getIntent().getStringExtra("from_notification") != null &&
                getIntent().getStringExtra("from_notification").equalsIgnoreCase("true")){

            // Cannot be cancelled; it is dismissed at the end of onSuccess, or at once offline.
            final ProgressDialog dialog = ProgressDialog.show(FullIssueView.this,"Please wait...","loading issue");
            dialog.setCancelable(false);

            // The notification branch looks the issue up by this extra, not by "id".
            final String finalId = getIntent().getStringExtra("DRFdoubt");
            ServiceHelper serviceHelper = new ServiceHelper("api/issue/getDoubt", ServiceHelper.RequestMethod.POST);
            ArrayList<String> list = new ArrayList<>();
            list.add(finalId);

            // The single id is sent wrapped in a one-element JSON array.
            serviceHelper.addParam("_id", new JSONArray(list));
            serviceHelper.addParam("where");
            serviceHelper.call(new CallWebApiDelegate() {
                @Override
                public void onSuccess(String result) {

                    Log.d("doubt",result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // A missing "data" key or a Realm error is caught below, and the pages are
                        // still shown.
                        final JSONArray array = jsonObject.getJSONArray("data");

                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                realm.createOrUpdateAllFromJson(IssueInfo.class, array);
                            }
                        });
                        realm.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The adapter is attached only after the reply has been written to Realm. The
                    // comments page is selected because a notification opens on comments.
                    pager.setAdapter(pageAdapter);
                    pager.setCurrentItem(1,true);

                    if (finalId != null && !finalId.isEmpty()){

                        // Looked up after the transaction so freshly fetched data is found.
                        info = new IssueInfo().getIssue(finalId);

                        if (info != null) {
                            // For an issue with 3 comments the tab reads "Comments (3)".
                            title.setText(info.getIssue_no().toUpperCase());
                            btnComments.setText("Comments (" + info.getComments().size() + ")");
                        }
                    }

                    dialog.dismiss();
                }

                @Override
                public void onFailure(String error) {

                }
            },true);
            // call() sends nothing without a network, so the delegate would never close the dialog.
            if (!ServiceHelper.isConnected()) {
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                // Offline, the pages open with whatever Realm already holds. info stays null, so
                // the title keeps "Issue Details".
                pager.setAdapter(pageAdapter);
            }
        }else {

            pager.setAdapter(pageAdapter);

            if (id != null && !id.isEmpty()){

                info = new IssueInfo().getIssue(id);

                if (info != null) {
                    title.setText(info.getIssue_no().toUpperCase());
                    btnComments.setText("Comments (" + info.getComments().size() + ")");
                }
            }
        }

    }

    /**
     * Index 1 highlights comments with colorPrimary and dims description with colorPrimaryDark.
     * Any other index highlights description.
     */
    private void setColortoTab(int i){

        if (i == 1){
            layoutComments.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            layoutDesc.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }else {
            layoutDesc.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            layoutComments.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * A notification launch goes to HomeScreen and finishes instead of taking the default back
     * action.
     */
    @Override
    public void onBackPressed() {

        if (getIntent().getStringExtra("from_notification") != null &&
                getIntent().getStringExtra("from_notification").equalsIgnoreCase("true")){
            startActivity(new Intent(FullIssueView.this,HomeScreen.class));
            finish();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Serves a fixed fragment list, so getItem indexes it directly and getCount is its size.
     */
    private class MyPageAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {

            super(fm);
            this.fragments = fragments;

        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);

        }


        @Override
        public int getCount() {

            return this.fragments.size();

        }

    }

}
