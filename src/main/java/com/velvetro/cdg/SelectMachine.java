/*
 * Hosts five document fragments in a ViewPager, with a row of tab views that select pages and show
 * which one is current. A page change recolors every tab, the current one in colorPrimary and the
 * rest in colorPrimaryDark, and a tab tap scrolls the pager to its index. The filter icon passes
 * the tap to the current fragment only when it implements CallFilter. The public static fields are
 * shared state that other classes can read and set across screens.
 */
package com.velvetro.cdg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velvetro.cdg.general.CallFilter;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The provider's documents, one page each: presentations, catalogs, offers, drawings and
 * contracts. The filter icon opens the machine filter of the current page when it has one.
 */
public class SelectMachine extends AppCompatActivity {

    /**
     * The machine whose documents the pages list; null lists those of every machine.
     */
    public static String machineId = null;
    /**
     * A static flag that other classes can read or set.
     */
    public static boolean isProductOffer = false;

    /**
     * Tab view ids in page order; index i both selects page i and is recolored when page i is
     * shown.
     */
    private static final int[] TABS = {R.id.tab_presentations, R.id.tab_catalogs, R.id.tab_offers,
            R.id.tab_drawings, R.id.tab_contracts};

    ViewPager pager;
    List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_machine);
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu icon behaves as Back.
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.title_bar)).setText("DOCUMENTS");

        // The order here is the order of TABS.
        fragments.add(new PresentationFragement());
        fragments.add(new CatalogsFragement());
        fragments.add(new OffersFragement());
        fragments.add(new DrawingFragement());
        fragments.add(new ContractFragement());

        pager = findViewById(R.id.pager);
        // getItem returns instances from the list, so the list order decides which fragment
        // appears on each page.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Recoloring happens only on a page change, so until the first change the tabs
                // keep the colors from the layout.
                for (int i = 0; i < TABS.length; i++) {
                    findViewById(TABS[i]).setBackgroundColor(getResources().getColor(
                            i == position ? R.color.colorPrimary : R.color.colorPrimaryDark));
                }
            }
        });
        for (int i = 0; i < TABS.length; i++) {
            // A final copy of i, because the anonymous listener can only capture a final or
            // effectively final variable.
            final int page = i;
            findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page, true);
                }
            });
        }

        findViewById(R.id.machine_spinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item indexes the same list the adapter serves, so this is the
                // fragment on screen.
                Fragment current = fragments.get(pager.getCurrentItem());
                if (current instanceof CallFilter) {
                    ((CallFilter) current).callMachineFilter();
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
