/*
 * Converts an API trial-customer record into a Coordinate, turning both IDs into Int with toInt().
 */
package app.models

import networking.models.response.TrialCustomerApiModel

fun TrialCustomerApiModel.toCoordinate(): Coordinate =
    Coordinate(
        trialId = this.trialId.toInt(),
        customerId = this.customerId.toInt()
    )
