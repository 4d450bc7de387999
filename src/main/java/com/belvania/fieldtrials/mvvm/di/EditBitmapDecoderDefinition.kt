/*
 * Supplies the bitmap decoder as a dependency-injection factory: each call ignores the scope and
 * parameters and returns a new BitmapDecoder behind its interface.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.overview.edit.data.BitmapDecoder
import com.belvania.fieldtrials.overview.edit.data.BitmapDecoderInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EditBitmapDecoderDefinition : Function2<Scope, ParametersHolder, BitmapDecoderInterface> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BitmapDecoderInterface =
        BitmapDecoder()
}
