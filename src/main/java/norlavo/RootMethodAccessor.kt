package norlavo

import java.lang.reflect.Method

/**
 * Reflective lookup of a class's declared `getRoot` method.
 */
internal object RootMethodAccessor {
    /**
     * Looks up the declared `getRoot` [Method] on [target] and makes it accessible.
     *
     * @return The method, or `null` if the lookup fails.
     */
    fun findRootMethod(
        target: Class<*>,
        vararg paramTypes: Class<*>,
    ): Method? {
        return try {
            // paramTypes must match the declared signature exactly; only methods declared on
            // target itself are found, not inherited ones.
            val method = target.getDeclaredMethod("getRoot", *paramTypes)
            method.isAccessible = true
            method
        } catch (_: Throwable) {
            null
        }
    }
}
