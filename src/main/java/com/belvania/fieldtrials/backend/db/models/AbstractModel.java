package com.belvania.fieldtrials.backend.db.models;

import java.util.Objects;

/**
 * Base of the stored models. Two models are equal when they are of the same class and have the
 * same id; subclasses add their own fields to equals and hashCode on top of this.
 */
public abstract class AbstractModel<IdType> {

    public abstract IdType getId();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(getId(), ((AbstractModel<?>) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
