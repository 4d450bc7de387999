package app.auth

import Cg.c1_2
import Cg.e1_2
import Gd.a_2
import errors.AuthTokenMissingException
import errors.AuthTokenTimeoutException
import pd.b_2
import pd.i_2
import vd.g_2
import zd.v_2
import kotlin.reflect.typeOf

// For requests marked as requiring auth, fetches a token within the configured timeout and sets it as a header.
val AuthPlugin: b_2<RequestPolicy> =
    i_2.b(
        "AuthPlugin",
        ::RequestPolicy,
    ) {
        val timeout = this.e().timeoutMillis
        val handler = this.e().handler

        this.h { ctx, _ ->

            val required = ctx.d().h(AuthRequiredKey) == true

            // Requests with the key unset or false are sent without a token.
            if (!required) return@h

            val token =
                try {
                    e1_2.c(timeout) {
                        // A null handler yields a null token, which ends in
                        // AuthTokenMissingException.
                        handler?.execute()
                    }
                } catch (e: c1_2) {
                    // toFailure maps this to AppError.Unknown.
                    throw AuthTokenTimeoutException()
                }

            if (token == null) {
                throw AuthTokenMissingException()
            }

            ctx.a().f(v_2.a.g(), token)
        }
    }

val AuthRequiredKey =
    a_2<Boolean>(
        "AuthRequired",
        Nd.a_2(
            Boolean::class,
            // Type info falls back to null when the KType cannot be created.
            try {
                typeOf<Boolean>()
            } catch (e: Throwable) {
                null
            },
        ),
    )

fun g_2.markAuthRequired() {
    // This sets the key that AuthPlugin checks. Without this call, no token header is added.
    d().c(AuthRequiredKey, true)
}
