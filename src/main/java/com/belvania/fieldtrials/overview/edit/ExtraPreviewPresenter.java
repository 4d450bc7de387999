/*
 * Single-method callback for opening the extra edit from a preview.
 */
package com.belvania.fieldtrials.overview.edit;

public interface ExtraPreviewPresenter {
    public void onOpenExtraEdit();
}
