/*
 * Pairs an optional validation error message with the checked value.
 */
package app.data

import app.models.FactMeasurementValue

data class ValidationResult(val error: String?, val parsedValue: FactMeasurementValue?)
