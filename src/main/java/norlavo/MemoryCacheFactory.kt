/*
 * Creates an LruCache2 whose size is one fifth of Runtime.maxMemory, converted to Int.
 */
package norlavo

object MemoryCacheFactory : Function0<Any> {
    override fun invoke(): Any = LruCache2((Runtime.getRuntime().maxMemory() / 5).toInt())
}
