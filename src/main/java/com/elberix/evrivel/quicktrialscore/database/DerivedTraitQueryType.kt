/*
 * Kinds of derived-trait query, each with a lowercase text label.
 */
package com.elberix.evrivel.quicktrialscore.database

enum class DerivedTraitQueryType (val text: String) {
    CREATE("create"),
    DROP("drop"),
    DELETE("delete"),
    UPDATE("update"),
    CALCULATE("calculate"),
}
