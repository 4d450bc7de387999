/*
 * Modes of an EditableField: left empty, new name, or existing selection.
 */
package com.elberix.evrivel.quicktrialscore.utils

enum class EditableFieldType {
    EMPTY,
    CREATE,
    SELECT,
}
