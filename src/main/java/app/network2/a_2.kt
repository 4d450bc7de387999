/*
 * Copies each responseData value into a private field once, at construction, and returns it from
 * the matching c_2 override; the letters differ, so e() returns what responseData.f() gave.
 */
package app.network2

import io.ktor.utils.io.g_2
import kotlin.coroutines.CoroutineContext
import vd.k_2
import zd.C_2
import zd.D_2
import zd.p_2

class a_2(private val call: jd.f_2, responseData: k_2) : c_2() {
    override val coroutineContext: CoroutineContext = responseData.b()

    private val c: D_2 = responseData.f()

    private val d: C_2 = responseData.g()

    private val e: Jd.d_2 = responseData.d()

    private val f: Jd.d_2 = responseData.e()

    /**
     * Any result that is not a g_2, null included, falls back to g_2.a.a().
     */
    private val u: g_2 = responseData.a() as? g_2 ?: g_2.a.a()

    private val v: p_2 = responseData.c()

    override fun a(): p_2 = v

    override fun b(): g_2 = u

    override fun c(): Jd.d_2 = e

    override fun d(): Jd.d_2 = f

    override fun e(): D_2 = c

    override fun f(): C_2 = d

    override fun l1(): jd.f_2 = call
}
