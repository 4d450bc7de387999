package com.elberix.evrivel.quicktrialscore.derivedTraits

// Formats a select clause entry as "column as alias".
internal object QuerySelectClauseFormatter : (DefaultDerivedTraitFormulaParser.QuerySelectClause) -> CharSequence {
    /**
     * Both values are inserted unquoted, so column "x" with alias "y" gives "x as y".
     */
    override fun invoke(it: DefaultDerivedTraitFormulaParser.QuerySelectClause) = "${it.columnName} as ${it.alias}"
}
