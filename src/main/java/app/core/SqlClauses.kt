package app.core

 /**
  * With empty criteria the join ends in "on " with no condition.
  */
 object SqlClauses {
    /**
     * Returns a join clause of the form
     *
     *     join tableName otherTableAbbrev on otherTableAbbrev.first1 = second1 and otherTableAbbrev.first2 = second2...
     *
     * @param tableName needs to be the table name
     * @param otherTableAbbrev alias of the joined table; the table name is used in its place if it is null
     * @param criteria are pairs of parameter strings that are joined as follows:
     * otherTableAbbrev.pair.first = pair.second.
     */
    fun joinClause(
        tableName: String,
        criteria: List<Pair<String, String>>,
        otherTableAbbrev: String? = null,
    ) = "join $tableName ${otherTableAbbrev ?: ""} on " +
            criteria.joinToString(separator = " and ") {
                "${otherTableAbbrev ?: tableName}.${it.first} = ${it.second}"
            }


    /**
     * The same join as joinClause, with no alias: join tableName on tableName.first1 = second1 and ...
     */
    fun formatCriterion(tableName: String, criteria: List<Pair<String, String>>) = joinClause(tableName, criteria)

    /**
     * The default is a quoted empty literal, e.g. ifNull("x") gives ifNull(x, "").
     */
    fun ifNull(value: String, defaultValue: String = "\"\"") =
        "ifNull($value, $defaultValue)"
}
