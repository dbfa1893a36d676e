/*
 * Lists the drawing documents for the machine held in SelectMachine.machineId, reading them from
 * the local Realm store through DrawingInfo.getDrawingList, and lets the user narrow the list by
 * machine. onCreateView shows stored rows first. When the network is up, loadDrawing posts the
 * user's client id, upserts the returned docs into Realm and re-reads the list. Each time a
 * non-empty list is shown, getMachineList rebuilds the paired machineIdArray and machineNamesArray
 * that callMachineFilter offers as choices. Tapping a title opens its URL in ViewPdfLandscape.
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
import android.widget.TextView;
import android.widget.Toast;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallFilter;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.models.DrawingInfo;
import com.velvetro.cdg.models.MachineInfo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawingFragement extends Fragment implements CallFilter {

    RecyclerView drawingList;
    TextView noData;
    ArrayList<DrawingInfo> DrawingInfoArrayList;
    ProgressDialog dialog;
    /**
     * Index-aligned with machineNamesArray: slot 0 holds null for the All choice, and later slots
     * hold machine ids in the order their names appear in the picker.
     */
    String[] machineIdArray;
    String[] machineNamesArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawing, container, false);

        noData = view.findViewById(R.id.no_data);

        drawingList = view.findViewById(R.id.presentation_list);
        drawingList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        drawingList.setLayoutManager(llm);

        // Stored rows are shown before any request, so an offline device still sees the last
        // synced drawings.
        DrawingInfoArrayList = new DrawingInfo().getDrawingList(SelectMachine.machineId);

        if (DrawingInfoArrayList != null && DrawingInfoArrayList.size() > 0) {
            // The filter choices are rebuilt only from a non-empty list; with an empty store they
            // keep their earlier value, which is null on first creation.
            getMachineList(DrawingInfoArrayList);
            drawingList.setAdapter(new DrawingAdapter(DrawingInfoArrayList));
            noData.setVisibility(View.GONE);
            drawingList.setVisibility(View.VISIBLE);

        } else {
            if (ServiceHelper.isConnected()) {
                dialog = ProgressDialog.show(getActivity(), "", "Loading...");
                dialog.setCancelable(true);
                loadDrawing();
            } else {
                Toast.makeText(getActivity(),R.string.no_internet,Toast.LENGTH_SHORT).show();
            }
            noData.setVisibility(View.VISIBLE);
            drawingList.setVisibility(View.GONE);
        }

        // Runs on every view creation while connected, after the request above when the store was
        // empty, so stored drawings are refreshed too.
        if (ServiceHelper.isConnected()) {
            loadDrawing();
        } else {
            Toast.makeText(getActivity(),R.string.no_internet,Toast.LENGTH_SHORT).show();
        }

        return view;
    }


    /**
     * Collects the distinct machines of the given drawings into the two filter arrays, keyed by
     * machine id.
     */
    private void getMachineList(ArrayList<DrawingInfo> machineInfos) {

        HashMap<String, String> hashmap = new HashMap<String, String>();

        for (int i = 0; i < machineInfos.size(); i++) {

            MachineInfo machineInfo = machineInfos.get(i).getMachine();

            // When the same machine id appears twice, the last name seen is kept. A drawing with
            // no machine adds no choice.
            if (machineInfo != null)
                hashmap.put(machineInfo.getId(), machineInfo.getName());
        }

        // One extra slot is kept for the All entry; e.g. drawings on machines 7, 9 and 7 give a
        // map of two entries and arrays of length three: All plus one slot per distinct machine.
        machineNamesArray = new String[hashmap.size() + 1];
        machineIdArray = new String[hashmap.size() + 1];

        machineIdArray[0] = null;
        machineNamesArray[0] = "All";

        int i = 1;
        // HashMap iteration order is unspecified, so the machines after All are not sorted; ids
        // and names come from the same entry, which keeps both arrays aligned index for index.
        for (Map.Entry<String, String> entry : hashmap.entrySet()) {
            machineIdArray[i] = entry.getKey().toString();
            machineNamesArray[i] = entry.getValue().toString();
            i++;
        }
    }

    /*-----ASYNC REQUEST-----*/
    private void loadDrawing() {
        // POSTs to the endpoint named by the get_drawing resource, with the current user's client
        // id sent as a one-element JSON array.
        ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.get_drawing), ServiceHelper.RequestMethod.POST);

        ArrayList<String> cliendIds = new ArrayList<>();
        cliendIds.add(new UserInfo().getCurrentUser().getClient().getId());
        serviceHelper.addParam("client_id", new JSONArray(cliendIds));
        serviceHelper.addParam("where");
        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Dismissed first so the dialog closes even when parsing fails and the catch
                    // below runs.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    // Only is_error true together with a null data field counts as an error; the
                    // message is then toasted and the list on screen is left as it was.
                    if (jsonObject.getBoolean("is_error") && jsonObject.isNull("data")) {

                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                    } else {

                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        final JSONArray docsArray = dataObject.getJSONArray("docs");
                        Realm realm = Realm.getDefaultInstance();

                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {

                                // Docs are inserted, or updated by primary key, inside one write
                                // transaction, and the instance opened above is closed right
                                // after.
                                realm.createOrUpdateAllFromJson(DrawingInfo.class, docsArray);
                            }
                        });
                        realm.close();

                        // Reading back from Realm rather than from the reply keeps the screen
                        // limited to SelectMachine.machineId and refreshes the filter choices from
                        // the stored rows.
                        DrawingInfoArrayList = new DrawingInfo().getDrawingList(SelectMachine.machineId);

                        if (DrawingInfoArrayList != null && DrawingInfoArrayList.size() > 0) {
                            getMachineList(DrawingInfoArrayList);
                            drawingList.setAdapter(new DrawingAdapter(DrawingInfoArrayList));
                            noData.setVisibility(View.GONE);
                            drawingList.setVisibility(View.VISIBLE);

                        } else {

                            noData.setVisibility(View.VISIBLE);
                            drawingList.setVisibility(View.GONE);
                        }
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
                // getActivity returns null once the fragment is detached, so the toast is skipped
                // then.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /*----ADAPTER----*/
    class DrawingAdapter extends RecyclerView.Adapter<DrawingAdapter.MatchViewHolder> {

        ArrayList<DrawingInfo> list;

        DrawingAdapter(ArrayList<DrawingInfo> list) {
            this.list = list;
        }

        @Override
        public void onBindViewHolder(final MatchViewHolder holder, int position) {

            final DrawingInfo info = list.get(position);
            if (info != null && info.getName() != null) {
                holder.pptTitle.setText(info.getName());
            }

            // isValid checks that the Realm object is still live before its machine is read.
            if (info != null && info.isValid() && info.getMachine() != null) {
                holder.machine_name.setText(info.getMachine().getName());
            }
            holder.pptTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A drawing that is no longer valid, such as one deleted from Realm since
                    // binding, shows a toast and finishes the host activity instead of opening a
                    // file.
                    if (info != null && info.isValid()) {
                        // Without write permission the tap only shows a toast; no request for the
                        // permission is made here.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getActivity(), "File permission is not granted", Toast.LENGTH_LONG).show();
                        } else {
                            // fromDrawings true is passed alongside the URL to ViewPdfLandscape.
                            startActivity(new Intent(getActivity(), ViewPdfLandscape.class).putExtra("url", info.getUrl()).putExtra("fromDrawings",true));
                        }
                    } else {
                        Toast.makeText(getActivity(), "error occured", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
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

    @Override
    public void callMachineFilter() {
        // Offers machineNamesArray as the choices, and the picked index is looked up in
        // machineIdArray, so both arrays must come from the same getMachineList run.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Machine");
        builder.setItems(machineNamesArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 0 is the All entry, whose id slot is null, so it asks getDrawingList for
                // null; any other index passes that machine's id, e.g. choosing the second name
                // passes machineIdArray[1].
                if(which!=0){
                    DrawingInfoArrayList = new DrawingInfo().getDrawingList(machineIdArray[which]);
                }
                else DrawingInfoArrayList = new DrawingInfo().getDrawingList(null);

               // A fresh adapter is set on the filtered list rather than updating the current one.
               drawingList.setAdapter(new DrawingAdapter(DrawingInfoArrayList));
            }
        });
        // create and show the alert dialog
        builder.show();
    }
}
