/*
 * Reads the String bound under the "tenant" qualifier from the scope on every invocation.
 */
package com.belvania.fieldtrials.mvvm.di

import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class TenantProvider(private val scope: Scope) : () -> String {
    override fun invoke() = scope.get<String>(named("tenant"))
}
