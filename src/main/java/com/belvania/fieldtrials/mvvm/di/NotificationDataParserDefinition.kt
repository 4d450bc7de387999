/*
 * Koin definition that creates a NotificationDataParser with no arguments, exposed as
 * NotificationDataParserInterface, ignoring both the scope and the parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.messaging.NotificationDataParser
import com.belvania.fieldtrials.messaging.NotificationDataParserInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NotificationDataParserDefinition: (Scope, ParametersHolder) ->NotificationDataParserInterface{
    override fun invoke(scope: Scope, parameters: ParametersHolder) = NotificationDataParser()
}
