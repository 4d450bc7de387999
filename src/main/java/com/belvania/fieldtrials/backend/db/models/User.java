/*
 * Maps an application user with a unique email and a timestamp stored as text to the millisecond,
 * and keeps a list of groups loaded on request.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.FieldTrialsApplication;

import java.util.Date;
import java.sql.SQLException;
import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(daoClass = BaseDao.class)
public class User extends AbstractModelWithId {

    public static final String EMAIL = "email";

    /**
     * uniqueIndex makes inserting a second row with the same email fail.
     */
    @DatabaseField(canBeNull = false, uniqueIndex = true)
    public String email;

    @DatabaseField
    public String name;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    public Date timestamp;

    private List<Group> cachedUserGroups;

    public User() {
    }

    public User(String id) {
        this.id = id;
    }

    public User(String id, String email) {
        this.id = id;
        this.email = email;
    }

    /**
     * Loads every row of the Group table through the application's database helper and keeps the
     * result. getUserGroups returns this cached list through checkFetched.
     */
    public void fetchUserGroups() throws SQLException {
        cachedUserGroups = ((FieldTrialsApplication) FieldTrialsApplication
                .getAppContext()).getDatabaseHelper().getDao(Group.class).queryForAll();
    }

    List<Group> getUserGroups() {
        return checkFetched(cachedUserGroups);
    }
}
