/*
 * Produces the SQL strings that DefaultDerivedTraitParser assembles into recipes. Table creation
 * and data insertion are built per measurement meta, and the table DDL and insert statements come
 * from ObservationReferenceHandler. The calculation query comes from the formula parser. Insertion
 * follows the observation references in a derived trait formula and recurses into referenced
 * derived traits, so their non-derived inputs are loaded as well. Removal and clearing map each
 * table name to a single statement.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.dataProvider.TrialDataProvider
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ObservationReferenceModel
import com.elberix.evrivel.quicktrialscore.models.TableCreationResult
import com.elberix.evrivel.quicktrialscore.models.getAllObservationReferences
import com.elberix.evrivel.quicktrialscore.utils.setIfAbsent

class DefaultDerivedTraitQueryGenerator(
    private val observationReferenceHandler: ObservationReferenceHandler,
    private val formulaParser: DerivedTraitFormulaParser
) : DerivedTraitQueryGenerator {

    override fun getTableCreationQueries(dataProvider: TrialDataProvider): Map<BrameTorModel, List<TableCreationResult>> {
        val returnValue = mutableMapOf<BrameTorModel, MutableList<TableCreationResult>>()
        // Every meta gets an entry here, even if the list of referenced ids is empty.
        dataProvider.getMeasurementMetas().forEach { brameTor ->
            val referencedMeasurements = dataProvider.getAllNonDerivedTraitReferencedBrameTorIds(brameTor)
            val creationQueries = referencedMeasurements.map { referencedMeasurement ->
                observationReferenceHandler.getAggregatedTableCreationQuery(referencedMeasurement)
            }
            returnValue.setIfAbsent(brameTor) { mutableListOf() }.addAll(creationQueries)
        }
        return returnValue
    }

    override fun getDataInsertionQueries(dataProvider: TrialDataProvider): Map<BrameTorModel, List<String>> {
        val returnValue = mutableMapOf<BrameTorModel, List<String>>()
        dataProvider.getMeasurementMetas().forEach { brameTor ->
            returnValue[brameTor] = getInsertionQueriesForDerivedTrait(brameTor, dataProvider)
        }
        return returnValue
    }

    override fun getDataRemovalQueries(tables: List<String>): List<String> {
        val returnValue = mutableListOf<String>()
        // Example: ["t1", "t2"] becomes ["delete from t1;", "delete from t2;"]. Rows are removed,
        // but the tables stay in place.
        tables.forEach { table ->
            returnValue.add("delete from $table;")
        }
        return returnValue
    }


    override fun getTableRemovalQueries(tables: List<String>): List<String> {
        val returnValue = mutableListOf<String>()
        // "if exists" keeps the statement harmless when a table was never created.
        tables.forEach { table ->
            returnValue.add("drop table if exists $table;")
        }
        return returnValue
    }

    override fun getCalculationQueries(dataProvider: TrialDataProvider): Map<BrameTorModel, String> {
        val returnValue = mutableMapOf<BrameTorModel, String>()
        dataProvider.getMeasurementMetas().forEach { brameTor ->
            try {
                returnValue[brameTor] = formulaParser.getCalculationQuery(brameTor, dataProvider)
            }
            catch (e : Exception) {
                print(e.toString())
            }

        }
        return returnValue
    }

    private fun getReferencedBrameTor(
        brameTor: BrameTorModel,
        observationReference: ObservationReferenceModel,
        dataProvider: TrialDataProvider
    ): BrameTorModel {
        // The referenced code is looked up within the trial of the referencing meta. A missing
        // trial id or a code that does not resolve throws.
        val trialId = dataProvider.getTrialId(brameTor)
            ?: throw Exception("invalid trial id for measurement meta with id ${brameTor.id}")
        return dataProvider.getBrameTorByCode(observationReference.brameTorCode, trialId)
            ?: throw Exception("invalid reference to measurement meta with code ${observationReference.scheduledVisitCode} for trial with id $trialId")
    }

    private fun getInsertionQueriesForDerivedTrait(
        brameTor: BrameTorModel,
        dataProvider: TrialDataProvider
    ): List<String> {
        // A meta without a formula has no inputs to load, so it yields no inserts.
        if (brameTor.derivedTraitFormula == null) {
            return listOf()
        }
        // When getAllObservationReferences returns null, control falls through to the empty list
        // at the end.
        brameTor.derivedTraitFormula.getAllObservationReferences()?.let { observationReferences ->
            val referencedMeasurementMetas =
                observationReferences.mapNotNull { reference ->

                    try {
                        // A reference that fails to resolve becomes null and is dropped by
                        // mapNotNull.
                        getReferencedBrameTor(brameTor, reference, dataProvider)
                    }
                    catch(e : Exception) {null}
                }
            return referencedMeasurementMetas.map { referencedBrameTor ->
                if (referencedBrameTor.derived) {
                    if (referencedBrameTor.derivedTraitFormula != null)
                        getInsertionQueriesForDerivedTrait(referencedBrameTor, dataProvider)
                    else null
                } else {
                    listOf(observationReferenceHandler.getInsertAggregatedDataQuery(referencedBrameTor))
                }
            }.filterNotNull().flatten()
        }
        return listOf()
    }

}
