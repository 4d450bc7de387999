package app.models

/**
 * One factor of a treatment: the dataset dimension meta limit the treatment is made of.
 */
data class Dataset2(
    val factorId: Int
)
