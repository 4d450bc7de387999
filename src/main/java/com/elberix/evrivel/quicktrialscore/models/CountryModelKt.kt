/*
 * Converts a Country into a CountryModel field by field.
 */
@file:JvmName("CountryModelKt")

package com.elberix.evrivel.quicktrialscore.models

import com.elberix.quicktrialscore.Country

fun Country.toModel() = CountryModel(
    id = id,
    name = name,
    isoCode = isoCode,
)
