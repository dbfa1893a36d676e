/*
 * Shows the contract documents for the machine held in SelectMachine.machineId as a list, reading
 * them from the local Realm store through ContractInfo.getContractList. onCreateView fills the
 * list from that store first. When the network is up, loadContracts posts the current user's
 * client id, upserts the returned docs into Realm and rebuilds the list from the store again, so
 * the server reply reaches the screen only by way of Realm. The progress dialog field is shared by
 * onCreateView and both request callbacks. Tapping a row's title opens the contract's URL in
 * ViewPdfActivity once storage write permission is held.
 */
package com.velvetro.cdg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallFilter;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.ContractInfo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractFragement extends Fragment implements CallFilter {


    /**
     * Bound to the view with id presentation_list; noData is shown in its place whenever the
     * stored list is null or empty.
     */
    RecyclerView contractList;
    TextView noData;

    /**
     * Holds the last list read from Realm for the current machine; it is replaced with a fresh
     * read after each successful reply rather than changed in place.
     */
    ArrayList<ContractInfo> ContractInfoArrayList;
    ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragement_contract, container, false);

        noData = view.findViewById(R.id.no_data);
        contractList = view.findViewById(R.id.presentation_list);
        contractList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        contractList.setLayoutManager(llm);

        // Cached rows are read before any request, so a screen with stored data appears at once,
        // even offline.
        ContractInfoArrayList = new ContractInfo().getContractList(SelectMachine.machineId);

        if (ContractInfoArrayList != null && ContractInfoArrayList.size() > 0) {
            contractList.setAdapter(new ContractAdapter(ContractInfoArrayList));
            noData.setVisibility(View.GONE);
            contractList.setVisibility(View.VISIBLE);

        } else {
            if (ServiceHelper.isConnected()) {
                // The dialog is kept in a field so both callbacks in loadContracts can dismiss it.
                // It is shown only when nothing cached can be displayed, and it can be cancelled
                // without waiting.
                dialog = ProgressDialog.show(getActivity(), "", "Loading...");
                dialog.setCancelable(true);
                loadContracts();
            } else {
                Toast.makeText(getActivity(),R.string.no_internet,Toast.LENGTH_SHORT).show();
            }
            noData.setVisibility(View.VISIBLE);
            contractList.setVisibility(View.GONE);
        }


        // This request runs whenever the device is connected, whether or not cached rows were
        // shown, so stored data is refreshed each time the view is created; with an empty cache it
        // follows the call made just above.
        if (ServiceHelper.isConnected()) {
            loadContracts();
        } else {
            Toast.makeText(getActivity(),R.string.no_internet,Toast.LENGTH_SHORT).show();
        }


        return view;
    }

    @Override
    public void callMachineFilter() {

    }

    /*-----ASYNC REQUEST-----*/
    private void loadContracts() {
        // The request is a POST to the endpoint named by the get_contract string resource.
        ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.get_contract), ServiceHelper.RequestMethod.POST);

        // client_id is sent as a JSON array holding the single client id of the current user, e.g.
        // ["c1"].
        ArrayList<String> cliendIds = new ArrayList<>();
        cliendIds.add(new UserInfo().getCurrentUser().getClient().getId());
        serviceHelper.addParam("client_id", new JSONArray(cliendIds));
        serviceHelper.addParam("where");
        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The dialog is dismissed before parsing, so a malformed reply that throws
                    // into the catch below does not leave it on screen.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply counts as an error only when is_error is true and data is null;
                    // is_error true with data present still goes on to store the docs, and a reply
                    // without is_error throws and is caught below.
                    if (jsonObject.getBoolean("is_error") && jsonObject.isNull("data")) {

                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                    } else {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        final JSONArray docsArray = dataObject.getJSONArray("docs");
                        Realm realm = Realm.getDefaultInstance();
                        // createOrUpdateAllFromJson inserts new docs and updates those whose
                        // primary key is already stored, inside one write transaction; the
                        // instance opened above is closed right after.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                realm.createOrUpdateAllFromJson(ContractInfo.class, docsArray);
                            }
                        });
                        realm.close();

                    }

                    // The list is read back from Realm after both branches, so an error reply
                    // still redraws the screen from what is already stored.
                    ContractInfoArrayList = new ContractInfo().getContractList(SelectMachine.machineId);

                    if (ContractInfoArrayList != null && ContractInfoArrayList.size() > 0) {
                        contractList.setAdapter(new ContractAdapter(ContractInfoArrayList));
                        noData.setVisibility(View.GONE);
                        contractList.setVisibility(View.VISIBLE);

                    } else {
                        noData.setVisibility(View.VISIBLE);
                        contractList.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The toast is skipped when the fragment is no longer attached, since getActivity
                // then returns null.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }, true);
    }


    /*-----ADAPTER-----*/

    class ContractAdapter extends RecyclerView.Adapter<ContractAdapter.MatchViewHolder> {

        /**
         * Rows come from the list the adapter was built with; each re-read sets a new adapter
         * instead of notifying this one.
         */
        ArrayList<ContractInfo> list;

        ContractAdapter(ArrayList<ContractInfo> list) {
            this.list = list;
        }

        @Override
        public void onBindViewHolder(final MatchViewHolder holder, int position) {

            final ContractInfo info = list.get(position);
            if (info != null && info.getName() != null) {
                holder.pptTitle.setText(info.getName());
            }

            // isValid checks that the Realm object has not been deleted and its Realm is not
            // closed before its machine is read.
            if (info != null && info.isValid() && info.getMachine() != null) {
                holder.machine_name.setText(info.getMachine().getName());
            }
            holder.pptTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Without the permission the tap only shows a toast; no permission request is
                    // made here.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getActivity(), "File permission is not granted", Toast.LENGTH_LONG).show();
                    } else {

                        // The contract's URL is handed over under the extra key url.
                        startActivity(new Intent(getActivity(), ViewPdfActivity.class).putExtra("url", info.getUrl()));

                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.drawing_list_item, viewGroup, false);

            return new MatchViewHolder(itemView);
        }

        class MatchViewHolder extends RecyclerView.ViewHolder {

            TextView pptTitle;
            TextView machine_name;

            MatchViewHolder(View v) {
                super(v);
                pptTitle = v.findViewById(R.id.ppt_title);
                machine_name = v.findViewById(R.id.machine_name);

            }
        }
    }
}
