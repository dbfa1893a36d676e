/*
 * Runs a five-step issue-reporting flow in one activity. A ViewPager holds pages for machine,
 * issue type, priority, media and description, and the title bar text follows the selected page.
 * Touch on the pager is swallowed, so page changes come only through code that reaches the pager
 * via getViewpager(). One IssueData instance is created per onCreate and exposed through
 * getMyDoubt() as the shared record for the steps. Camera, storage and audio permissions are
 * requested up front if any is missing, and back, the menu button and the cancel button all return
 * to IssueListActivity.
 */
package com.velvetro.cdg;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvetro.cdg.general.IssueData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddIssue extends AppCompatActivity {

    ViewPager viewpager;
    IssueData myDoubt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_issue);
        final TextView title;
        myDoubt = new IssueData();
        // All three are checked together; if any one is missing, the whole set is requested with
        // request code 1.
        String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        title = findViewById(R.id.title_bar);
        title.setText("Select Machine");
        viewpager = findViewById(R.id.viewpager);
        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        // Swiping is disabled; pages are changed from the fragments
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewpager.setAdapter(pagerAdapter);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Titles here mirror the page order in getItem; index 4, the last page, falls to
                // the default branch and shows "Add Description".
                switch (position) {
                    case 0:
                        title.setText("Select Machine");
                        break;
                    case 1:
                        title.setText("Select Issue Type");
                        break;
                    case 2:
                        title.setText("Select Priority");
                        break;
                    case 3:
                        title.setText("Attach Media");
                        break;
                    default:
                        title.setText("Add Description");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public ViewPager getViewpager() {
        return viewpager;
    }

    public IssueData getMyDoubt() {
        return myDoubt;
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and rebuild them through getItem, so
     * each call returns a new fragment instance.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case 0:
                    return new SelectMachineFragment();
                case 1:
                    return new SelectIssueTypeFragment();
                case 2:
                    return new SelectPriorityFragment();
                case 3:
                    return new ChooseAttachmentFragment();
                case 4:
                    return new FurtherDetailsFragemnt();
            }
            // The pager only asks for positions below getCount, which is 5, so this line is
            // reached only by direct calls with other positions.
            return new FurtherDetailsFragemnt();
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens IssueListActivity and ends this activity, so the IssueData being built
        // goes with it; the menu and cancel buttons route here too.
        startActivity(new Intent(this, IssueListActivity.class));
        finish();
    }

    /**
     * Returns true below Android M, where permissions are granted at install, and also when
     * context or permissions is null. Otherwise it returns false at the first permission not
     * granted; for example, camera granted but storage denied gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font configured in
        // CDGApplication to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
