/*
 * Mirrors a measurement unit from the sync API and stores it as a Unit row. createUnit maps the
 * fields, saveAll upserts a list through the Unit DAO from the helper, save inserts one, and
 * deleteAll empties the table. Calling deleteAll before saveAll replaces the stored units with
 * exactly the given list.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.UnitSystem;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncUnit implements SyncObject {
    public String id;
    public String name;
    public String description;
    public String unit_category;
    public String unit_system_id;
    /**
     * Primitive doubles and the deleted flag read as 0.0 and false when the JSON omits them.
     */
    public double conversion_factor;
    public double conversion_offset;
    public boolean deleted;

    private Unit createUnit() {
        // The UnitSystem is built from unit_system_id alone, so only that reference is set on the
        // unit.
        Unit unit = new Unit(id);
        unit.name = name;
        unit.description = description;
        unit.unitSystem = new UnitSystem(unit_system_id);
        unit.unitCategory = unit_category;
        unit.conversionFactor = conversion_factor;
        unit.conversionOffset = conversion_offset;
        unit.deleted = deleted;
        return unit;
    }

    @SneakyThrows
    public static void deleteAll(DatabaseOpenHelper h) {
        // A delete builder with no where clause removes every Unit row.
        h.getDao(Unit.class).deleteBuilder().delete();
    }

    @SneakyThrows
    public static void saveAll(List<SyncUnit> syncUnits, DatabaseOpenHelper h, MetaCache c) {
        Dao<Unit, String> unitDao = h.getDao(Unit.class);

        for (SyncUnit syncUnit : syncUnits) {
            // createOrUpdate lets a unit whose id is already stored be updated instead of inserted
            // a second time.
            unitDao.createOrUpdate(syncUnit.createUnit());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncUnit syncUnit = (SyncUnit) o;
        // The String fields are compared with Objects.equals, so id, name, description,
        // unit_system_id and unit_category may be null. Double.compare treats NaN as equal to
        // NaN, and 0.0 as different from -0.0.
        return Double.compare(syncUnit.conversion_factor, conversion_factor) == 0 && Double.compare(syncUnit.conversion_offset, conversion_offset) == 0 && deleted == syncUnit.deleted && Objects.equals(id, syncUnit.id) && Objects.equals(name, syncUnit.name) && Objects.equals(description, syncUnit.description) && Objects.equals(unit_system_id, syncUnit.unit_system_id) && Objects.equals(unit_category, syncUnit.unit_category);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the doubles, and Double.hashCode uses the same bit-pattern rule as
        // Double.compare in equals, so NaN and the two zeros hash in line with how they compare.
        return Objects.hash(id, name, description, unit_system_id, unit_category, conversion_factor, conversion_offset, deleted);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        Unit unit = this.createUnit();
        // Unlike saveAll, this uses create, so it only inserts.
        h.getDao(Unit.class).create(unit);
    }
}
