/*
 * Bundles three strings into one value, with public final fields set only by the package-private
 * constructor.
 */
package com.belvania.fieldtrials.backend.db;

class StringTriple {
    public final String first;
    public final String second;
    public final String third;

    StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
