/*
 * Turns the measurement metas of a study lookup into per-meta SQL material. toMap resolves each
 * meta's reference ids into table-creation results. toSummary walks formulas down to base
 * measurements, and toDetails resolves formulas. toDtos and fromDtos turn table names into drop
 * and delete statements.
 */
package app.database

import app.data2.StudyLookup
import app.models.BrameTorModel
import app.models.ObservationReferenceModel
import app.models.TableCreationResult
import app.models.collectObservationReferences

class DerivedTraitQueryGenerator(
    private val observationReferenceHandler: ReferenceResolver,
    private val formulaParser: MetadataResolver
) : TrialResultMapper {
    private fun newList() = mutableListOf<TableCreationResult>()

    /**
     * One statement per name, e.g. "t1" gives "drop table if exists t1;".
     */
    override fun toDtos(tables: List<String>): List<String> {
        return tables.map {
            "drop table if exists $it;"
        }
    }

    /**
     * Empties rows but keeps the table, e.g. "t1" gives "delete from t1;".
     */
    override fun fromDtos(tables: List<String>): List<String> {
        return tables.map {
            "delete from $it;"
        }
    }

    override fun toMap(dataProvider: StudyLookup): Map<BrameTorModel, MutableList<TableCreationResult>> {
        // LinkedHashMap keeps lookup order, and getOrPut appends rather than replaces if a meta
        // repeats.
        val map = LinkedHashMap<BrameTorModel, MutableList<TableCreationResult>>()
        dataProvider.measurementMetas.forEach { dt ->
            dataProvider.getReferenceIds(dt).map {
                observationReferenceHandler.getReference(it)
            }.let { dictionaries ->
                map.getOrPut(dt) { newList() }.addAll(dictionaries)
            }
        }
        return map
    }

    /**
     * Every meta gets an entry, and one without a formula maps to an empty list.
     */
    override fun toSummary(dataProvider: StudyLookup): Map<BrameTorModel, Any> {
        return dataProvider.measurementMetas.associateWith { dt ->
            collectReferencedMeasurements(dt, dataProvider)
        }
    }

    override fun toDetails(dataProvider: StudyLookup): Map<BrameTorModel, Any> {

        // Only derived metas with a formula are resolved; a resolve failure is printed and that
        // meta is omitted from the result.
        return dataProvider.measurementMetas.filter {
            it.isDerived && it.derivedTraitFormula != null
        }.mapNotNull { derived ->
            try {
                derived to formulaParser.resolve(derived, dataProvider)
            } catch (e: Exception) {
                print(e.toString())
                null
            }
        }.toMap()
    }

    private fun collectReferencedMeasurements(derivedTrait: BrameTorModel, m: StudyLookup): List<Any> {

        // A meta with no formula contributes nothing.
        val observationReferences =
            derivedTrait.derivedTraitFormula?.let { collectObservationReferences(it) }
                ?: return listOf()
        // References whose trial id or target meta cannot be found are skipped instead of failing
        // the whole summary.
        val traitIds = observationReferences.map {
            try {
                resolveMeasurementReference(derivedTrait, it, m)
            } catch (e: Exception) {
                null
            }
        }.mapNotNull { it }
        // Derived targets recurse to their own base measurements, and base targets add one
        // reference. For example, A = B + C with B = D * 2 and C base gives [ref(D), ref(C)].
        return traitIds.map {
            if (it.isDerived) {
                if (it.derivedTraitFormula == null) null else collectReferencedMeasurements(it, m)
            } else {
                listOf(observationReferenceHandler.getMeasurementReference(it))
            }
        }.filterNotNull().flatten()
    }

    private fun resolveMeasurementReference(
        derivedTrait: BrameTorModel,
        it: ObservationReferenceModel,
        m: StudyLookup
    ): BrameTorModel {
        // Failures throw instead of returning null, and the single caller catches them.
        val trialId = m.getTrialId(derivedTrait)
            ?: throw Exception("invalid trial id for measurement meta with id ${derivedTrait.id}")

        return m.findBrameTor(it.brameTorCode, trialId)
            ?: throw Exception(
                "invalid reference to measurement meta with code ${it.scheduledVisitCode} for trial with id $trialId"
            )
    }

}
