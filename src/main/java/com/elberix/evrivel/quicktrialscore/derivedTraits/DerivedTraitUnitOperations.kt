/*
 * Maps each unit-expression operation to its text token in formulas.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

enum class DerivedTraitUnitOperations(val text: String) {
    UNIT("unit"),
    MULTIPLICATION("*"),
    DIVISION("/")
}
