/*
 * Identified entity that also exposes a string name through nameValue.
 */
package com.elberix.evrivel.quicktrialscore.models.interfaces

interface GenericFieldRepresentation : EntityWithId {
    val nameValue: String
}
