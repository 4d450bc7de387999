/*
 * Converts a networking choice-list response into AttributeChoiceListModel, copying id and name
 * and mapping each choice, in order, to an AttributeChoiceModel.
 */
package app.models

import networking.models.response.AttributeChoiceListAPIModel

fun AttributeChoiceListAPIModel.toModel(): AttributeChoiceListModel =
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
