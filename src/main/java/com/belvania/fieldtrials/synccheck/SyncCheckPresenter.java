/*
 * Callbacks for the confirm and dismiss actions of a sync check.
 */
package com.belvania.fieldtrials.synccheck;

public interface SyncCheckPresenter {
    void onConfirmSyncCheck();
    void onDismissSyncCheck();
}
