/*
 * Fixed markers that DerivedTraitViewModel replaces with site and visit ids in calculation
 * queries.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

class DerivedTraitQueryPlaceholderProvider {

    val siteIdPlaceholder: String
        get() = "__SITE_ID_PLACEHOLDER__"

    val visitIdPlaceholder: String
        get() = "__VISIT_ID_PLACEHOLDER__"

}
