/*
 * Lists the names of the signed-in client's machines; a tap stores that machine's id and name on
 * AddIssue's IssueData and moves the pager to page 1.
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

import com.velvetro.cdg.models.MachineInfo;
import com.velvetro.cdg.models.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Step 0 of AddIssue: the machine, one of the signed-in client's.
 */
public class SelectMachineFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_select_list, container, false);
        // Assumes a stored user with a client, as LoginActivity saves on sign-in.
        final List<MachineInfo> machines = new UserInfo().getCurrentUser().getClient().getMachine();
        List<String> names = new ArrayList<>();
        // Names are added in the list's order, so a list position maps straight back to machines.
        for (MachineInfo machine : machines) {
            names.add(machine.getName());
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AddIssue addIssue = (AddIssue) getActivity();
                // Both id and name are stored, taken from the same machine.
                addIssue.getMyDoubt().setMachineId(machines.get(position).getId());
                addIssue.getMyDoubt().setMachineName(machines.get(position).getName());
                addIssue.getViewpager().setCurrentItem(1);
            }
        });
        return list;
    }
}
