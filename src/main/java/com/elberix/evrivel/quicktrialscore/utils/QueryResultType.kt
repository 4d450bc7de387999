/*
 * Sealed type whose data-object subclasses each name their row class T.
 */
package com.elberix.evrivel.quicktrialscore.utils

sealed class QueryResultType<T>
