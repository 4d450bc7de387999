/*
 * Lists the three sign-in methods a login can use.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.login

enum class LoginProviderType {
    GOOGLE,
    MICROSOFT,
    PASSWORD
}
