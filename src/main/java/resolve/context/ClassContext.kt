/*
 * Resolution context for a class body. BaseContext holds its receiver type and parent, and
 * toString prints the inherited type before the descriptor.
 */
package resolve.context

import scopes.LexicalScope
import types.KotlinType
import descriptors.ClassDescriptor

class ClassContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    override val capturedScope: LexicalScope?,
    parentContext: TypeProvider?,
) : BaseContext(
    receiver = receiverType,
    parentContext = parentContext
), ScopeOwner {
    override fun toString(): String {
        return "$type: Ctx { $classDescriptor }"
    }
}
