@file:JvmName("ValidationErrorKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidRequestException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TenantExpiredException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.VersionOutOfDateException

@Throws(
    InvalidRequestException::class,
    VersionOutOfDateException::class,
    TenantExpiredException::class
)
/**
 * Checks run in order, so a version error outranks tenant, which outranks invalid request. Returns
 * normally when all fields are empty.
 */
internal fun ValidationError.throwSpecificException() {

    if (version.isNotEmpty()) {
        throw VersionOutOfDateException()
    }

    if (tenant.isNotEmpty()) {
        throw TenantExpiredException()
    }

    if (facts.isNotEmpty() || factLogs.isNotEmpty() ||
        extras.isNotEmpty() || extraLogs.isNotEmpty() || dimensions.isNotEmpty()) {
        throw InvalidRequestException()
    }

}
