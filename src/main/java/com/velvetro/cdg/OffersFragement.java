/*
 * Shows a vertical list of offers kept in the local Realm store and refreshes it from a web
 * service. onCreateView first shows the cached offers for SelectMachine.machineId, and whenever
 * the device is connected it also calls loadOffers. loadOffers posts the current user's client id,
 * writes the returned docs into Realm and then rebuilds the adapter from all stored offers.
 * getMachineList fills the parallel name and id arrays that callMachineFilter shows in a picker,
 * and a pick re-queries Realm for one machine or for all. Tapping a row's title opens
 * ViewPdfActivity with the offer's url, but only when external-storage write permission is already
 * held.
 */
package com.velvetro.cdg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallFilter;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.MachineInfo;
import com.velvetro.cdg.models.OffersInfo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filter button is driven through CallFilter, so the machine picker opens only when the host
 * calls callMachineFilter.
 */
public class OffersFragement extends Fragment implements CallFilter {
    RecyclerView offerList;
    TextView noData;
    /**
     * Holds the list the adapter currently shows. It is replaced as a whole after each reload or
     * filter pick and never changed in place.
     */
    ArrayList<OffersInfo> OfferInfoArralist;
    ImageView machineFilter;
    /**
     * These are parallel arrays indexed by the picker position. They stay null until
     * getMachineList has run, which happens only after some offers have been found.
     */
    String[] machineNamesArray, machineIdArray;
    /**
     * Only set when the cache was empty and the device was online, so each use of it is guarded by
     * a null check.
     */
    ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragement_offer, container, false);
        noData = view.findViewById(R.id.no_data);
        offerList = view.findViewById(R.id.presentation_list);
        offerList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        offerList.setLayoutManager(llm);
        // Reads from the cache first, so offers stored earlier appear before any network call
        // completes.
        OfferInfoArralist = new OffersInfo().getOffersList(SelectMachine.machineId);
        // The machine_spinner view is looked up in the hosting activity's layout, not in this
        // fragment's view.
        machineFilter = getActivity().findViewById(R.id.machine_spinner);
        // When the cache has offers, they are shown and the filter arrays are built at once.
        // Otherwise the empty view is shown while the fetch runs.
        if (OfferInfoArralist != null && OfferInfoArralist.size() > 0) {
            getMachineList(OfferInfoArralist);
            offerList.setAdapter(new OffersAdapter(OfferInfoArralist));
            noData.setVisibility(View.GONE);
            offerList.setVisibility(View.VISIBLE);
        } else {
            if (ServiceHelper.isConnected()) {
                dialog = ProgressDialog.show(getActivity(), "", "Loading...");
                // The spinner can be cancelled by the user. Both callbacks call dismiss again, and
                // dismissing an already closed dialog has no visible effect.
                dialog.setCancelable(true);
                loadOffers();
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
            noData.setVisibility(View.VISIBLE);
            offerList.setVisibility(View.GONE);
        }
        // This runs whether or not the cache had data, so each time the view is created while
        // connected, the cached list is refreshed from the server.
        if (ServiceHelper.isConnected()) {
            loadOffers();
        } else {
            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    private void loadOffers() {
        ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.get_offers), ServiceHelper.RequestMethod.POST);
        ArrayList<String> clientList = new ArrayList<>();
        // The current user's client id is sent as a one-element JSON array under "client_id".
        clientList.add(new UserInfo().getCurrentUser().getClient().getId());
        serviceHelper.addParam("client_id", new JSONArray(clientList));
        serviceHelper.addParam("where");
        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    // An error message is shown only when is_error is true and data is null. If
                    // is_error is true but data is present, the else branch still parses data. A
                    // missing is_error key throws and is caught below.
                    if (jsonObject.getBoolean("is_error") && jsonObject.isNull("data")) {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The offers are read from data.docs. A missing key throws JSONException,
                        // which leaves the list and visibility unchanged.
                        final JSONArray offerArray = jsonObject.getJSONObject("data").getJSONArray("docs");
                        Realm realm = Realm.getDefaultInstance();
                        // createOrUpdateAllFromJson inserts new rows and overwrites existing rows
                        // with the same primary key. The instance is closed right after the
                        // transaction so this callback does not keep it open.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                realm.createOrUpdateAllFromJson(OffersInfo.class, offerArray);
                            }
                        });
                        realm.close();
                        // Passing null re-reads every stored offer rather than only
                        // SelectMachine.machineId. After a refresh the list covers all machines,
                        // which matches the picker's "All" entry.
                        OfferInfoArralist = new OffersInfo().getOffersList(null);
                        if (OfferInfoArralist != null && OfferInfoArralist.size() > 0) {
                            offerList.setAdapter(new OffersAdapter(OfferInfoArralist));
                            getMachineList(OfferInfoArralist);
                            noData.setVisibility(View.GONE);
                            offerList.setVisibility(View.VISIBLE);
                        } else {
                            noData.setVisibility(View.VISIBLE);
                            offerList.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or Realm exception is only printed. The dialog has already been
                    // dismissed, because that step comes first in the try block.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The fragment may be detached by the time the request fails. Without an activity
                // there is no context for the toast.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * Fills machineNamesArray and machineIdArray as parallel arrays. Index 0 is "All" with a null
     * id, followed by one entry per distinct machine id. For example, offers on machines A, B and
     * A give three entries (All, A, B), in HashMap order rather than offer order. A repeated id
     * keeps the last name seen, and an offer with no machine adds no entry.
     */
    private void getMachineList(ArrayList<OffersInfo> OfferInfoArralist) {
        HashMap<String, String> pairs = new HashMap<>();
        for (int i = 0; i < OfferInfoArralist.size(); i++) {
            MachineInfo machine = OfferInfoArralist.get(i).getMachine();
            if (machine != null)
                pairs.put(machine.getId(), machine.getName());
        }
        machineNamesArray = new String[pairs.size() + 1];
        machineIdArray = new String[pairs.size() + 1];
        machineIdArray[0] = null;
        machineNamesArray[0] = "All";
        int i = 1;
        for (Map.Entry<String, String> entry : pairs.entrySet()) {
            machineIdArray[i] = entry.getKey().toString();
            machineNamesArray[i] = entry.getValue().toString();
            i++;
        }
    }

    /**
     * Item labels come from machineNamesArray, and the id at the same index in machineIdArray
     * selects the machine.
     */
    @Override
    public void callMachineFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Machine");
        builder.setItems(machineNamesArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 0 is the "All" entry, which passes null to get every offer. For example,
                // picking item 2 queries machineIdArray[2].
                if (which != 0) {
                    OfferInfoArralist = new OffersInfo().getOffersList(machineIdArray[which]);
                } else {
                    OfferInfoArralist = new OffersInfo().getOffersList(null);
                }
                // A new adapter is set instead of notifying the old one. The noData view is not
                // toggled here, so an empty result shows an empty list.
                offerList.setAdapter(new OffersAdapter(OfferInfoArralist));
            }
        });
        builder.show();
    }

    class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.MatchViewHolder> {

        public class MatchViewHolder extends RecyclerView.ViewHolder {
            TextView pptTitle, machine_name;

            public MatchViewHolder(View itemView) {
                super(itemView);
                pptTitle = itemView.findViewById(R.id.ppt_title);
                machine_name = itemView.findViewById(R.id.machine_name);
            }
        }

        ArrayList<OffersInfo> list;

        /**
         * The adapter keeps the caller's list rather than a copy, so it reads whatever that list
         * holds.
         */
        OffersAdapter(ArrayList<OffersInfo> list) {
            this.list = list;
        }


        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawing_list_item, parent, false);

            return new MatchViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MatchViewHolder holder, int position) {
            final OffersInfo info = list.get(position);
            // Views are recycled. When the name or machine is missing, the row keeps the text its
            // view last held.
            if (info != null && info.getName() != null) {
                holder.pptTitle.setText(info.getName());
            }
            // isValid is checked before the machine relation is read, since a Realm object that
            // has been deleted or whose Realm has closed cannot be read.
            if (info != null && info.isValid() && info.getMachine() != null) {
                holder.machine_name.setText(info.getMachine().getName());
            }
            // A new listener is set on each bind and captures this position's info, so a recycled
            // row opens its current offer's url.
            holder.pptTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission is only checked, never requested, so without it a tap only
                    // shows a toast.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getActivity(), "File permission is not granted", Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(new Intent(getActivity(), ViewPdfActivity.class).putExtra("url", info.getUrl()));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
