/*
 * Enumerates expression node kinds, each paired with the string token getValue returns: constants
 * and variables, unit forms, the four arithmetic operators, coalesce, aggregates such as avg and
 * sum, between, and plot or trial lookups.
 */
package app.database;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ExpressionType {
    CONST("const"),
    VAR("var"),
    /**
     * The token here is "unit", the same as ArithmeticOperator.UNIT, while UNIT_EXPRESSION uses
     * "unit_expr".
     */
    CONST_UNIT("unit"),
    UNIT_EXPRESSION("unit_expr"),
    ADDITION("+"),
    SUBTRACTION("-"),
    MULTIPLICATION("*"),
    DIVISION("/"),
    COALESCE("coalesce"),
    AVERAGE("avg"),
    SUMMATION("sum"),
    MAXIMUM("max"),
    MINIMUM("min"),
    BETWEEN("between"),
    PLOT_DIMENSION_ATTRIBUTE("plot_dimension_attribute"),
    PLOT_AREA("trial_plot_area"),
    PLOT_LENGTH("plot_length"),
    TRIAL_REFERENCE_DATE("trial_reference_date");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    ExpressionType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
