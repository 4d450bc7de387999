/*
 * Holds one choice of an attribute choice list, as an id and a name.
 */
package com.belvania.fieldtrials.sync.api.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class SyncAttributeChoice {

  var id: Int = 0

  lateinit var name: String

}
