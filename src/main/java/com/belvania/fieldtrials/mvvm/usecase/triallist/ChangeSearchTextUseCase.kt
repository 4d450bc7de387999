package com.belvania.fieldtrials.mvvm.usecase.triallist

import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface

/**
 * Use case that passes a new value of the search text to the repository
 */
internal class ChangeSearchTextUseCase(
    private val repository: TrialListRepositoryInterface
) {

    /**
     * A null search text is forwarded as is, with no trimming or null handling here.
     */
    fun execute(string: String?) {
        repository.updateSearchText(string)
    }
}
