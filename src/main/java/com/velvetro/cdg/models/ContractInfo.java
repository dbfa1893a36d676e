/*
 * A Realm model for a contract, keyed by id. It holds name, url, status, description, single
 * client and machine ids as strings, and a link to one MachineInfo row. getContractList reads
 * every stored ContractInfo, copies the rows out of Realm, closes the instance and returns the
 * copies.
 */
package com.velvetro.cdg.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

public class ContractInfo extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private String url;
    private int status;
    private String description;
    private String client_id_single;
    private String machine_single;
    /**
     * This is a to-one link. copyFromRealm copies the linked machine along with the contract by
     * default, so getMachine on a copy still works after the Realm is closed.
     */
    private MachineInfo machine;

    public ContractInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClient_id_single() {
        return client_id_single;
    }

    public void setClient_id_single(String client_id_single) {
        this.client_id_single = client_id_single;
    }

    public String getMachine_single() {
        return machine_single;
    }

    public void setMachine_single(String machine_single) {
        this.machine_single = machine_single;
    }

    /**
     * It works on any instance, because it reads the database rather than this object's fields.
     */
    public ArrayList<ContractInfo> getContractList(String machineId) {
        ArrayList<ContractInfo> list;
        RealmResults<ContractInfo> realmResult;
        try {
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<ContractInfo> query = realm.where(ContractInfo.class);
            realmResult = query.findAll();
            list = new ArrayList<ContractInfo>(realm.copyFromRealm(realmResult));
            realm.close();
            // No rows, or any exception such as a failed Realm open, gives null rather than an
            // empty list.
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public MachineInfo getMachine() {
        return machine;
    }

    /**
     * On a managed contract, this call must run inside a Realm write transaction.
     */
    public void setMachine(MachineInfo machine) {
        this.machine = machine;
    }
}
