/*
 * Builds a CustomerModel from a Customer2 row, keeping only its id and name.
 */
package app.facts

import app.models.CustomerModel
import app.trial3.Customer2

fun Customer2.toModel() = CustomerModel(id = id, name = name)
