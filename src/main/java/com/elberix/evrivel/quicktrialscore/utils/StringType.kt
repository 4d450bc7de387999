package com.elberix.evrivel.quicktrialscore.utils

/**
 * Token passed to executeQuery to request plain String rows (the first column of each row).
 */
data object StringType : QueryResultType<String>()
