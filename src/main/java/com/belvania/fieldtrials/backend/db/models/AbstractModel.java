package com.belvania.fieldtrials.backend.db.models;

/**
 * Declares no members, so subclasses inherit nothing from it.
 */
public abstract class AbstractModel {
}
