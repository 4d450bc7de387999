/*
 * Query result type whose rows are read as Int values.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object IntType : QueryResultType<Int>()
