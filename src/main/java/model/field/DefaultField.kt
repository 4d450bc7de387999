/*
 * Field descriptor whose idValue just returns its id.
 */
package model.field

import app.dataset.dimension.FieldDescriptor

data class DefaultField(
    val id: String,
    override val name: String
) : FieldDescriptor {

    override val idValue: String
        get() = id
}
