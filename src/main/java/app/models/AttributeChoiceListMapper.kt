package app.models

import networking.models.response.AttributeChoiceListApiModel

/**
 * Maps choices one to one, keeping the API list order.
 */
fun AttributeChoiceListApiModel.toModel(): AttributeChoiceListModel =
    AttributeChoiceListModel(
        id = id,
        name = name,
        choices = choices.map { choice ->
            AttributeChoiceModel(
                id = choice.id,
                name = choice.name
            )
        }
    )
