package com.elberix.evrivel.quicktrialscore.derivedTraits

// Prefixes a column name with the given table alias ("alias.column").
internal class ColumnNameWithAlias(
    private val alias: String
) : (String) -> CharSequence {
    /**
     * No quoting or escaping: alias "t" and column "id" give "t.id".
     */
    override fun invoke(it: String): CharSequence = "$alias.$it"
}
