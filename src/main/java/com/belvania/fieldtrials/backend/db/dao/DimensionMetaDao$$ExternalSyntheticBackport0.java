/*
 * Declares an empty final class with no fields or methods.
 */
package com.belvania.fieldtrials.backend.db.dao;

public final class DimensionMetaDao$$ExternalSyntheticBackport0 {}
