/*
 * Immutable result of a trait action. success stores a value with a null error message, failure
 * stores an error message with a null value, and both keep the action. Callers can check for a
 * non-null error message to tell them apart.
 */
package com.belvania.fieldtrials.overview.data;

import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction;

public class TraitActionResult<T> {
    private final TraitAction action;
    private final T value;
    /**
     * Null on success; set only through failure().
     */
    private final Integer errorMessage;

    private TraitActionResult(TraitAction action, T value, Integer errorMessage) {
        this.action = action;
        this.value = value;
        this.errorMessage = errorMessage;
    }

    public static <T> TraitActionResult<T> success(TraitAction action, T value) {
        return new TraitActionResult<>(action, value, null);
    }

    public static <T> TraitActionResult<T> failure(TraitAction action, Integer errorMessage) {
        return new TraitActionResult<>(action, null, errorMessage);
    }

    public T getValue() {
        return value;
    }

    public Integer getErrorMessage() {
        return errorMessage;
    }

    public TraitAction getAction() {
        return action;
    }
}
