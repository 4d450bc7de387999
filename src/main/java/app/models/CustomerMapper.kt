package app.models

import networking.models.response.CustomerAPIModel

fun CustomerAPIModel.toModel(): CustomerModel {
    return CustomerModel(id = id, name = name)
}
