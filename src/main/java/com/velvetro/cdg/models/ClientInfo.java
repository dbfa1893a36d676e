/*
 * A Realm model for a client, keyed by id. It holds company and person names, email, logo,
 * creation and update times as strings, a deleted flag and a list of the client's machines. It has
 * only a no-argument constructor and plain getters and setters, which Realm uses for its managed
 * proxies.
 */
package com.velvetro.cdg.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ClientInfo extends RealmObject {

    /**
     * The upload service sends this id, read from the current user, as the client of each posted
     * issue.
     */
    @PrimaryKey
    private String id;
    private String company_name;
    private String create_date;
    private String logo;
    private String first_name;
    private String full_name;
    private String email;
    private String last_name;
    private String last_updated;
    private boolean is_deleted;
    /**
     * A RealmList links to stored MachineInfo rows, so on a managed client the machines are read
     * from the database rather than held in the object.
     */
    private RealmList<MachineInfo> machine;

    public ClientInfo() {
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        this.id = _id;
    }

    public boolean is_deleted() {
        return is_deleted;
    }

    /**
     * On a managed object, this setter and every other one must run inside a Realm write
     * transaction.
     */
    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public RealmList<MachineInfo> getMachine() {
        return machine;
    }

    public void setMachine(RealmList<MachineInfo> machine) {
        this.machine = machine;
    }
}
