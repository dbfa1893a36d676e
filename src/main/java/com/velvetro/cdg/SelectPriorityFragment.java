/*
 * Lists four fixed priorities; a tap stores the chosen label on AddIssue's IssueData and moves the
 * pager to page 3, the attachment step.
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
 * Step 2 of AddIssue: the priority, one of the values the issue screens show.
 */
public class SelectPriorityFragment extends Fragment {

    /**
     * Listed from lowest to highest, and the adapter shows them in this order.
     */
    private static final String[] PRIORITIES = {"Low", "Medium", "High", "Critical"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_select_list, container, false);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, PRIORITIES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AddIssue addIssue = (AddIssue) getActivity();
                // The label string itself is what gets stored.
                addIssue.getMyDoubt().setPriority(PRIORITIES[position]);
                // Page 3 is ChooseAttachmentFragment's step.
                addIssue.getViewpager().setCurrentItem(3);
            }
        });
        return list;
    }
}
