/*
 * Signals that no measurement meta matches brameTorCode, naming that code in the message.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits.exception

class ReferencedBrameTorNotFoundException(brameTorCode: String) :
    Exception("measurement meta with code $brameTorCode not found")
