/*
 * Adapts TreatmentDao to the TreatmentProvider interface, loading the unique treatments for the
 * given plot ids.
 */
package com.belvania.fieldtrials.createplot.treatment

import com.elberix.evrivel.quicktrialscore.dataProvider.TreatmentProvider
import com.elberix.evrivel.quicktrialscore.models.interfaces.TreatmentRepresentation
import com.belvania.fieldtrials.backend.db.dao.TreatmentDao

class DefaultTreatmentProvider(private val dao: TreatmentDao) : TreatmentProvider {

    override fun getTreatments(ids: List<String>): List<TreatmentRepresentation> {
        // A null DAO result becomes an empty list, so callers always receive a list.
        return dao.getUniqueTreatmentsForPlots(ids) ?: emptyList()
    }
}
