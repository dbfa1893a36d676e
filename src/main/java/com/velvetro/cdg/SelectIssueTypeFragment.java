/*
 * Shows the service_areas string array as a list; a tap stores the chosen entry on AddIssue's
 * IssueData and moves the pager to page 2.
 */
package com.velvetro.cdg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Step 1 of AddIssue: the service area of the issue.
 */
public class SelectIssueTypeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_select_list, container, false);
        // The same array backs the adapter and the click handler, so position indexes the tapped
        // entry.
        final String[] services = getResources().getStringArray(R.array.service_areas);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, services));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AddIssue addIssue = (AddIssue) getActivity();
                // The stored value is the displayed string itself.
                addIssue.getMyDoubt().setService(services[position]);
                // Page 2 is the priority step.
                addIssue.getViewpager().setCurrentItem(2);
            }
        });
        return list;
    }
}
