/*
 * Declares an empty abstract class that adds no fields or methods.
 */
package com.belvania.fieldtrials.overview.filters.components;

public abstract class FilterGroupBase {
}
