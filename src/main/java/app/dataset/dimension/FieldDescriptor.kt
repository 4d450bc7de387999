package app.dataset.dimension

/**
 * One option of a plot field (a dimension, a treatment, a typed-in value): its id as text and the
 * name shown for it. Options are sorted by sortKey, the name unless an option says otherwise.
 */
interface FieldDescriptor {
    val idValue: String
    val name: String
    val sortKey: String
        get() = name
}
