/*
 * Maps a measurement unit inside a unit system, with a linear conversion factor and offset. It
 * provides the conversion arithmetic and a search for the unit of nearest scale. Units are equal
 * when their ids are equal, whatever their other fields hold.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import com.belvania.fieldtrials.backend.db.dao.UnitDao;

@DatabaseTable(daoClass = UnitDao.class)
public class Unit extends AbstractModelWithId {

    /**
     * Column names for queries; unitSystem_id is ORMLite's default for the foreign unitSystem
     * field.
     */
    public static final String CONVERSION_FACTOR = "conversionFactor";
    public static final String CATEGORY = "unitCategory";
    public static final String NAME = "name";
    public static final String UNIT_SYSTEM_ID = "unitSystem_id";

    public static final String CATEGORY_AREA = "area";

    // fields
    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField(canBeNull = false)
    public String description;

    @DatabaseField(canBeNull = false)
    public String unitCategory;

    @DatabaseField
    public double conversionFactor;

    @DatabaseField
    public double conversionOffset;

    @DatabaseField(foreign = true)
    public UnitSystem unitSystem;

    @DatabaseField
    public boolean deleted;

    public Unit() {
    }

    public Unit(String id) {
        this.id = id;
    }

    /**
     * Returns the value unchanged when toUnit is null or has this unit's id. Otherwise it removes
     * toUnit's offset, scales by toUnit's factor over this factor, and adds this unit's offset.
     */
    public double convert(Number value, Unit toUnit) {
        if (toUnit != null && !toUnit.getId().equals(getId())) {
            // For example, value 2 with toUnit factor 1000 and offset 0, and this unit factor 1
            // and offset 0, gives (2 − 0) × 1000 / 1 + 0 = 2000.
            return (value.doubleValue() - toUnit.conversionOffset) * toUnit.conversionFactor / this.conversionFactor + this.conversionOffset;
        }
        return value.doubleValue();
    }

    // identity
    @Override
    public boolean equals(Object other) {
        // Only the ids decide equality, and any instance of a Unit subclass can match.
        if (other != null && other instanceof Unit) {
            return this.id.equals(((Unit) other).getId());
        }
        return false;
    }

    /**
     * Finds the unit in the given list that has the closest conversionFactor and has the same unit system
     * @param units list of units to search in
     * @param unitSystem unit system to match
     * @return matching Unit, or this if none matches unit system
     */
    public Unit closest(Iterable<Unit> units, UnitSystem unitSystem) {
        // Starts from this, so this is returned when no unit in the list shares the unit system.
        Unit bestUnit = this;
        // Compares scales as log10 magnitudes, so with this factor 1000, candidates 1 and 100 give
        // distances 3 and 1, and 100 wins. Ties keep the earlier unit. A zero factor gives an
        // infinite or NaN distance, which never beats minDiff.
        double thisLog = Math.log10(Math.abs(this.conversionFactor));
        double minDiff = Double.MAX_VALUE;
        for (Unit unit : units) {
            if (!unit.unitSystem.equals(unitSystem)) {
                continue;
            }
            double otherLog = Math.log10(Math.abs(unit.conversionFactor));
            double diff = Math.abs(thisLog - otherLog);
            if (diff < minDiff) {
                bestUnit = unit;
                minDiff = diff;
            }
        }
        return bestUnit;
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        helper.getDao(Unit.class).createOrUpdate(this);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
