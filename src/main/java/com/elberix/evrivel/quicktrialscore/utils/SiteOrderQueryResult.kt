/*
 * One row giving an integer order value for a trial.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class SiteOrderQueryResult(val trialId: String, val order: Int)
