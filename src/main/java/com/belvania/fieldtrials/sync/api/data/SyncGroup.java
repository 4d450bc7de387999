/*
 * Carries a group's id and name from sync JSON into the Group table. saveAll takes a whole list
 * through one DAO and save takes a single record. Both upsert through createOrUpdate, and neither
 * reads its MetaCache argument.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Group;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncGroup implements SyncObject {
    public String id;
    public String name;

    /**
     * Builds an unsaved Group. A null name is passed through unchanged.
     */
    private Group createGroup() {
        Group group = new Group();
        group.id = id;
        group.name = name;
        return group;
    }

    /**
     * An empty list writes nothing. If an id repeats in the list, the last entry's name is kept,
     * because each createOrUpdate overwrites the row with that id.
     */
    @SneakyThrows
    public static void saveAll(List<SyncGroup> syncGroups, DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        Dao<Group, String> groupsDao = databaseOpenHelper.getDao(Group.class);
        for (SyncGroup syncGroup : syncGroups) {
            groupsDao.createOrUpdate(syncGroup.createGroup());
        }
    }

    /**
     * Two groups are equal when both id and name match, nulls included. hashCode uses the same
     * pair.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncGroup syncGroup = (SyncGroup) o;
        return Objects.equals(id, syncGroup.id) &&
                Objects.equals(name, syncGroup.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        Dao<Group, String> groupsDao = databaseOpenHelper.getDao(Group.class);
        groupsDao.createOrUpdate(createGroup());
    }
}
