/*
 * Exposes the country view model's suspending country load as an RxJava Single, so callers can
 * subscribe to the result instead of using coroutines.
 */
package com.belvania.fieldtrials.createsite

import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.models.CountryModel
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.runBlocking

object CountryHelper {
    //wrap coroutine in a rx Single
    fun loadCountries(viewModel: CountryViewModel): Single<List<CountryModel>> {
        return Single.create { emitter ->
            runBlocking {
                // runBlocking holds the subscribing thread until getAllCountries returns, so
                // subscribers should run it on a background scheduler.
                val result = viewModel.getAllCountries()
                if (result.isSuccess) {
                    // A success that carries a null value is emitted as an empty list.
                    emitter.onSuccess(result.getOrNull() ?: emptyList())
                } else {
                    // A failure without a throwable still fails the Single, using a generic Error.
                    emitter.onError(result.throwableOrNull ?: Error("null"))
                }
            }
        }
    }
}
