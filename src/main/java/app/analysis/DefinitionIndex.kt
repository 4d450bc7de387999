/*
 * Looks up fact sources by their canopy kind; a duplicate kind keeps the last source, and a
 * missing kind gives null.
 */
package app.analysis

import app.trait.action.CanopyType

internal class DefinitionIndex(definitions: List<FactSource>) {
    private val definitionsByType = definitions.map { it.canopyKind to it }.toMap()
    private val definitions = definitions

    fun getDefinition(analysisType: CanopyType) = definitionsByType[analysisType]
}
