/*
 * Identified dimension meta entity with a name and replication and site flags.
 */
package com.elberix.evrivel.quicktrialscore.models.interfaces

interface DimensionMetaRepresentation : EntityWithId {
    val name: String
    val isReplication: Boolean
    val isSite: Boolean
}
