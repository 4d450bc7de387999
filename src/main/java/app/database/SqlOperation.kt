/*
 * Maps SQL operation keywords to constants; fromKeyword returns null unless a keyword matches
 * exactly, including case.
 */
package app.database

enum class SqlOperation(val keyword: String) {
    CREATE("create"),
    DROP("drop"),
    DELETE("delete"),
    UPDATE("update"),
    CALCULATE("calculate"),
    ;

    companion object {
        fun fromKeyword(value: String): SqlOperation? = entries.firstOrNull { it.keyword == value }
    }
}
