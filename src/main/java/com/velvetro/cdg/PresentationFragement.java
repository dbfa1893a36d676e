/*
 * Shows the portfolio presentations stored in Realm for SelectMachine.machineId and refreshes them
 * from a web service. onCreateView shows the cached list first, and whenever the device is
 * connected it also calls loadPresentation. loadPresentation saves the returned data array into
 * Realm and re-reads the list with the same machine id, so a refresh keeps the starting filter.
 * Tapping a title opens ViewPdfActivity with that presentation's url, but only when
 * external-storage write permission is already held.
 */
package com.velvetro.cdg;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.PresentationInfo;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresentationFragement extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    RecyclerView presentationList;
    TextView noData;
    ArrayList<PresentationInfo> presentationInfoArrayList;
    /**
     * Only set when the cache was empty and the device was online, so each dismiss is guarded by a
     * null check.
     */
    ProgressDialog dialog;
    ///for the permission
    private SharedPreferences permissionStatus;
    private boolean sentToSettings = false;
    private final static int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    private final static int REQUEST_PERMISSION_SETTING = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_presentation, container, false);
        noData = view.findViewById(R.id.no_data);
        presentationList = view.findViewById(R.id.presentation_list);
        presentationList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        presentationList.setLayoutManager(llm);
        // Reads the cache first, so presentations stored earlier appear before any network call
        // completes.
        presentationInfoArrayList = new PresentationInfo().getPresntationList(SelectMachine.machineId);
        // When cached rows exist, they are shown at once. Otherwise the empty view stays visible
        // until a fetch fills the list.
        if (presentationInfoArrayList != null && presentationInfoArrayList.size() > 0) {
            presentationList.setAdapter(new PresentationAdapter(presentationInfoArrayList));
            noData.setVisibility(View.GONE);
            presentationList.setVisibility(View.VISIBLE);
        } else {
            if (ServiceHelper.isConnected()) {
                dialog = ProgressDialog.show(getActivity(), "", "Loading...");
                // The spinner can be cancelled by the user. The callbacks still call dismiss on
                // it, which has no visible effect if it is already closed.
                dialog.setCancelable(true);
                loadPresentation();
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
            noData.setVisibility(View.VISIBLE);
            presentationList.setVisibility(View.GONE);
        }
        // This runs whether or not the cache had data, so each time the view is created while
        // connected, the list is refreshed from the server.
        if (ServiceHelper.isConnected()) {
            loadPresentation();
        } else {
            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    private void loadPresentation() {
        // The request is posted with no parameters, unlike the offers request, which sends a
        // client id.
        ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.get_portfolio_pesentation), ServiceHelper.RequestMethod.POST);

        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    // A message is shown only when is_error is true and data is null. Any other
                    // case goes on to parse data, and a missing is_error key throws and is caught
                    // below.
                    if (jsonObject.getBoolean("is_error") && jsonObject.isNull("data")) {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Here data itself is the array of presentations, not an object wrapping
                        // one.
                        final JSONArray pdfArray = jsonObject.getJSONArray("data");
                        Realm realm = Realm.getDefaultInstance();
                        // createOrUpdateAllFromJson inserts new rows and overwrites existing rows
                        // with the same primary key. The instance is closed once the transaction
                        // ends.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                realm.createOrUpdateAllFromJson(PresentationInfo.class, pdfArray);
                            }
                        });
                        realm.close();
                        // The re-read uses the same SelectMachine.machineId as onCreateView, so
                        // the refreshed list keeps the original machine filter.
                        presentationInfoArrayList = new PresentationInfo().getPresntationList(SelectMachine.machineId);
                        if (presentationInfoArrayList != null && presentationInfoArrayList.size() > 0) {
                            presentationList.setAdapter(new PresentationAdapter(presentationInfoArrayList));
                            noData.setVisibility(View.GONE);
                            presentationList.setVisibility(View.VISIBLE);
                        } else {
                            noData.setVisibility(View.VISIBLE);
                            presentationList.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Parse or storage errors are only printed. The dialog was already dismissed
                    // at the top of the try block.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The fragment may be detached when the request fails. The toast needs the
                // activity as its context.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    class PresentationAdapter extends RecyclerView.Adapter<PresentationAdapter.MatchViewHolder> {

        public class MatchViewHolder extends RecyclerView.ViewHolder {
            TextView pptTitle;

            public MatchViewHolder(View itemView) {
                super(itemView);
                pptTitle = itemView.findViewById(R.id.ppt_title);
            }
        }

        ArrayList<PresentationInfo> list;

        /**
         * The adapter keeps the caller's list rather than a copy.
         */
        PresentationAdapter(ArrayList<PresentationInfo> list) {
            this.list = list;
        }


        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.presentation_list_item, parent, false);

            return new MatchViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MatchViewHolder holder, int position) {
            final PresentationInfo info = list.get(position);
            // Views are recycled. A null name leaves whatever title the reused view last showed.
            if (info != null && info.getName() != null) {
                holder.pptTitle.setText(info.getName());
            }
            // A new listener is set on each bind and captures this position's info, so a recycled
            // row opens the url of the presentation it now shows.
            holder.pptTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission is only checked, never requested, so without it a tap shows a
                    // toast and does nothing else.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getActivity(), "File permission is not granted", Toast.LENGTH_LONG).show();
                    } else {
                        // The url travels to ViewPdfActivity as the "url" extra.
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
