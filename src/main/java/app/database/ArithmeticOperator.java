/*
 * Three arithmetic operators, each paired with a string token that getValue returns, such as "*"
 * for MULTIPLICATION and "unit" for UNIT.
 */
package app.database;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ArithmeticOperator {
    UNIT("unit"),
    MULTIPLICATION("*"),
    DIVISION("/");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    ArithmeticOperator(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
