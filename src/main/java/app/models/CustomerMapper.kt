package app.models

import networking.models.response.CustomerAPIModel

fun CustomerAPIModel.toModel(): CustomerModel {
    // The API's customerId and customerName map to id and name.
    return CustomerModel(id = customerId, name = customerName)
}
