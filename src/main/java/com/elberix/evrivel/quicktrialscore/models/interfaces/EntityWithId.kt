/*
 * Base contract for entities that expose a string id through idValue.
 */
package com.elberix.evrivel.quicktrialscore.models.interfaces

interface EntityWithId  {
    val idValue: String
}
