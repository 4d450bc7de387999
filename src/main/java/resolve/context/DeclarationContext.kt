/*
 * Resolution context for a declaration, built like ClassContext but with its descriptor public.
 * Its toString shows only the descriptor.
 */
package resolve.context

import scopes.LexicalScope
import types.KotlinType
import descriptors.DeclarationDescriptor

class DeclarationContext(
    val declarationDescriptor: DeclarationDescriptor,
    receiverType: KotlinType,
    override val capturedScope: LexicalScope?,
    parentContext: TypeProvider?,
) : BaseContext(
    parentContext = parentContext,
    receiver = receiverType,
), ScopeOwner {

    override fun toString(): String {
        return "Cxt { $declarationDescriptor }"
    }
}
