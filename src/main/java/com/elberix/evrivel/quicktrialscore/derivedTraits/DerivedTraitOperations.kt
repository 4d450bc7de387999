package com.elberix.evrivel.quicktrialscore.derivedTraits

/**
 * Definition of all the valid formula operations.
 */
enum class DerivedTraitOperations(val text: String) {

    // Basic operations
    CONST("const"),
    VAR("var"),
    UNIT_EXPRESSION("unit_expr"),

    // Arithmetic operations
    ADDITION("+"),
    SUBTRACTION("-"),
    /**
     * "*" and "/" also appear in DerivedTraitUnitOperations, so the text alone does not say which
     * enum a token belongs to.
     */
    MULTIPLICATION("*"),
    DIVISION("/"),

    COALESCE("coalesce"),

    // Aggregate operations on observations (column level)
    AVERAGE("avg"),
    SUMMATION("sum"),
    MAXIMUM("max"),
    MINIMUM("min"),

    // Range checker
    BETWEEN("between"),

    // Column values
    PLOT_DIMENSION_ATTRIBUTE("plot_dimension_attribute"),
    PLOT_AREA("trial_plot_area"),
    PLOT_LENGTH("plot_length"),

    // Date information
    TRIAL_REFERENCE_DATE("trial_reference_date")
}
