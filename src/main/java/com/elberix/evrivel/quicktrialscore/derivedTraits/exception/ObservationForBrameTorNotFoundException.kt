/*
 * Signals that no observation exists for brameTorId, naming that id in the message.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits.exception

class ObservationForBrameTorNotFoundException(brameTorId: String) :
    Exception("no observation found for measurement meta with id $brameTorId")
