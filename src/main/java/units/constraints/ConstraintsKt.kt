/*
 * Builds optional Constraints from a packed long or from an n_2 value, returning null when either
 * side fails Dimensions.isValidDimension.
 */
package units.constraints

import com.bumptech.glide.n_2

import geometry.PackedConstraints

import units.constraints.Constraints
import sizes.Dimensions

// Unbounded sides fall back to Int.MIN_VALUE, which never passes the dimension check.
fun constraintsOf(j: Long): Constraints? {
    var constrainWidth = if (PackedConstraints.hasBoundedWidth(j)) PackedConstraints.maxWidth(j) else Int.MIN_VALUE
    var constrainHeight = if (PackedConstraints.hasBoundedHeight(j)) PackedConstraints.maxHeight(j) else Int.MIN_VALUE
    // Both sides must pass, so a bounded width paired with an unbounded height gives null.
    return if (Dimensions.isValidDimension(constrainWidth) && Dimensions.isValidDimension(constrainHeight)) {
        Constraints(constrainWidth, constrainHeight)
    } else {
        null
    }
}

fun n_2.isBounded(): Boolean {
    return Dimensions.isValidDimension(u()) && Dimensions.isValidDimension(t())
}

/**
 * u() and t() go into Constraints only after isBounded has checked both.
 */
fun n_2.overrideConstraints(): Constraints? {
    return if (isBounded()) Constraints(u(), t()) else null
}
