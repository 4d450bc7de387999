/*
 * Adapts TreatmentFactorDao to the TreatmentDimensionProvider interface, so treatment-dimension
 * lookups for a list of treatment ids are answered by a single DAO query.
 */
package com.belvania.fieldtrials.createplot.treatment

import com.elberix.evrivel.quicktrialscore.dataProvider.TreatmentDimensionProvider
import com.elberix.evrivel.quicktrialscore.models.TreatmentDimensionModel
import com.belvania.fieldtrials.backend.db.dao.TreatmentFactorDao

class DefaultTreatmentFactorProvider(private val dao: TreatmentFactorDao) :
    TreatmentDimensionProvider {

    override fun getTreatmentDimensions(treatmentIds: List<String>): List<TreatmentDimensionModel> {
        // The DAO result is passed through unchanged, with no filtering or null fallback.
        return dao.getDatasetDimensionMetaIds(treatmentIds)
    }
}
