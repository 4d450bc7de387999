/*
 * Identifies a class by its descriptor and exposes that descriptor's default type. Equality and
 * hashing use only the descriptor. So two identities with different parents but the same
 * descriptor are equal and act as one key.
 */
package resolve.context

import types.SimpleType
import descriptors.ClassDescriptor

open class ClassIdentity(
    final override val classDescriptor: ClassDescriptor,
    classDescriptorParent: ClassIdentity?,
) : TypeProvider, Key {

    private val self = classDescriptorParent ?: this

    private val originalDescriptor = classDescriptor

    override val type: SimpleType get() = classDescriptor.defaultType

    override fun equals(other: Any?): Boolean {
        return other is ClassIdentity && classDescriptor == other.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{$type}"
    }
}
