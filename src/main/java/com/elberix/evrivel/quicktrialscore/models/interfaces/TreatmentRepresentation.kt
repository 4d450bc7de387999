/*
 * Named, identified treatment with an order, owning trial id, and control and disabled flags.
 */
package com.elberix.evrivel.quicktrialscore.models.interfaces

interface TreatmentRepresentation : GenericFieldRepresentation {
    val orderValue: Int
    val trialIdValue: String
    val isControlValue: Boolean
    val isDisabledValue: Boolean
}
