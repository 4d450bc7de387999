/*
 * Builds SQL fragment strings for joins and null replacement by plain string interpolation.
 */
package com.elberix.evrivel.quicktrialscore.utils

object QueryHelper {
    fun getJoinClause(
        tableName: String,
        criteria: List<Pair<String, String>>,
        alias: String? = null
    ): String {
        // Each pair becomes "alias.column = value", joined by " and ". For example, ("site",
        // [("id", "t.siteId")], "s") gives "join site s on s.id = t.siteId".
        val criteriaClause = criteria.joinToString(separator = " and ") { pair ->
            val column = pair.first
            val value = pair.second

            "${alias ?: tableName}.$column = $value"
        }

        // Values are inserted exactly as given, so each must already be a valid SQL expression.
        val final = "join $tableName ${alias ?: ""} on $criteriaClause"

        return final
    }

    fun getNullReplacedClause(value: String, defaultValue: String = "\"\""): String {
        return "ifNull($value, $defaultValue)"
    }
}
