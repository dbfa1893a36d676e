package com.velvetro.cdg.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a client's machine. The field names are the column names, so renaming one
 * changes the stored schema.
 */
public class MachineInfo extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;

    /**
     * Realm needs a public no-argument constructor.
     */
    public MachineInfo() {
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
}
