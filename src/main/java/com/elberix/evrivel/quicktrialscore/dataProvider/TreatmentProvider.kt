/*
 * Contract for fetching treatment representations by their ids.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

import com.elberix.evrivel.quicktrialscore.models.interfaces.TreatmentRepresentation

interface TreatmentProvider {

    fun getTreatments(ids: List<String>): List<TreatmentRepresentation>

}
