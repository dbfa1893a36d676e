/*
 * Shows a list of catalog documents for the machine chosen in SelectMachine, read from the local
 * Realm database and refreshed from the server. onCreateView binds any cached rows first, then
 * loadCatalogs posts to the catalogs endpoint, upserts the returned array into Realm and rebinds
 * the list from the database. Tapping a catalog opens ViewPdfActivity with its URL once storage
 * permission has been granted. The no-data text and the list are toggled as a pair so that one of
 * them is visible.
 */
package com.velvetro.cdg;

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
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.CatalogsInfo;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogsFragement extends Fragment {

    RecyclerView catalogsList;
    ArrayList<CatalogsInfo> catalogsInfoArrayList;
    TextView noData;
    ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragement_catalog, container, false);
        noData = view.findViewById(R.id.no_data);
        catalogsList = view.findViewById(R.id.presentation_list);
        // A fixed size lets RecyclerView skip relayout of the list itself when its items change.
        catalogsList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        catalogsList.setLayoutManager(manager);

        // SelectMachine.machineId is a static value read at this moment; the list is filtered by
        // it both here and after each download.
        catalogsInfoArrayList = new CatalogsInfo().getCatalogsList(SelectMachine.machineId);
        if (catalogsInfoArrayList != null && catalogsInfoArrayList.size() > 0) {
            catalogsList.setAdapter(new CatalogAdapter(catalogsInfoArrayList));
            noData.setVisibility(View.GONE);
            catalogsList.setVisibility(View.VISIBLE);
        } else {

            // With nothing cached, a cancelable loading dialog is shown while the download runs,
            // and the no-data view stays visible until results arrive.
            if (ServiceHelper.isConnected()) {
                dialog = ProgressDialog.show(getActivity(), "", "Loading...");
                dialog.setCancelable(true);
                loadCatalogs();
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }

            noData.setVisibility(View.VISIBLE);
            catalogsList.setVisibility(View.GONE);
        }

        // Whenever a connection exists the catalogs are fetched again, so a cached list is
        // replaced by the server's current data.
        if (ServiceHelper.isConnected()) {
            loadCatalogs();
        } else {
            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    private void loadCatalogs() {
        ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.get_portfolio_catalogs), ServiceHelper.RequestMethod.POST);

        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String jsonString) {
                try {

                    // Dismissed before parsing, so the dialog closes even when the response cannot
                    // be parsed.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    JSONObject rootObj = new JSONObject(jsonString);

                    // is_error with null data shows the server message. Any other shape is treated
                    // as success and must carry a data array, or getJSONArray throws and the
                    // exception is printed.
                    if (rootObj.getBoolean("is_error") && rootObj.isNull("data")) {
                        Toast.makeText(getActivity(), rootObj.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        final JSONArray docs = rootObj.getJSONArray("data");
                        Realm realm = Realm.getDefaultInstance();
                        // createOrUpdateAllFromJson inserts new rows and overwrites existing ones
                        // matched by primary key inside one transaction; the Realm instance is
                        // closed right after.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                realm.createOrUpdateAllFromJson(CatalogsInfo.class, docs);
                            }
                        });
                        realm.close();
                    }
                    // The list is re-read from Realm rather than from the response, so only rows
                    // for the current machine are shown.
                    catalogsInfoArrayList = new CatalogsInfo().getCatalogsList(SelectMachine.machineId);
                    if (catalogsInfoArrayList != null && catalogsInfoArrayList.size() > 0) {
                        catalogsList.setAdapter(new CatalogAdapter(catalogsInfoArrayList));
                        noData.setVisibility(View.GONE);
                        catalogsList.setVisibility(View.VISIBLE);
                    } else {
                        noData.setVisibility(View.VISIBLE);
                        catalogsList.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The toast needs an attached activity; the dialog dismissal does not.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.MatchViewHolder> {

        ArrayList<CatalogsInfo> list;

        CatalogAdapter(ArrayList<CatalogsInfo> list) {
            // Holds the caller's list as given; item count and binding read it directly.
            this.list = list;
        }


        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onBindViewHolder(MatchViewHolder holder, int position) {
            final CatalogsInfo info = list.get(position);
            // A missing name leaves the title text as it was.
            if (info != null && info.getName() != null) {
                holder.pptTitle.setText(info.getName());
            }

            holder.pptTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The permission is only checked here, not requested; without it the tap shows
                    // a message instead of opening the PDF.
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        Toast.makeText(getActivity(), "File permission is not granted", Toast.LENGTH_LONG).show();
                    } else {
                        // The catalog's URL is passed as the "url" extra.
                        startActivity(new Intent(getActivity(), ViewPdfActivity.class).putExtra("url", info.getUrl()));
                    }
                }
            });
        }

        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_list_item, parent, false);
            return new MatchViewHolder(itemView);
        }

        class MatchViewHolder extends RecyclerView.ViewHolder {
            TextView pptTitle;

            MatchViewHolder(View itemView) {
                super(itemView);
                pptTitle = itemView.findViewById(R.id.ppt_title);
            }
        }
    }
}
