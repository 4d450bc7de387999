/*
 * Copies a customer API response's id and name unchanged into a CustomerModel.
 */
package app.models

import com.elberix.evrivel.quicktrialscore.networking.models.response.CustomerAPIModel

fun CustomerAPIModel.toModel(): CustomerModel {
    return CustomerModel(id = id, name = name)
}
