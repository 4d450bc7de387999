package com.belvania.fieldtrials.synccheck;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.sync.api.data.SyncRequest;

import java.sql.SQLException;
import java.util.Date;

public class SyncOldUploadModel {

    private static SyncCheckModel instance = null;

    /**
     * Lazily creates one shared model. Synchronized so that concurrent first calls create only
     * one.
     */
    public synchronized static SyncCheckModel getInstance() {
        if (SyncOldUploadModel.instance == null) {
            SyncOldUploadModel.instance = new SyncCheckModel(new Delegate());
        }
        return SyncOldUploadModel.instance;
    }

    private static class Delegate implements SyncCheckModel.SyncCheckModelDelegate {
        @Override
        public String getSettingsKeys() {
            return "can_warn_old_data_to_upload";
        }

        @Override
        public void check(Consumer<Boolean> setWarn) {
            try {
                // The cutoff is 24 hours ago: 24 × 3600 × 1000 = 86,400,000 ms, which fits in int.
                setWarn.accept(SyncRequest.needSync(new Date(new Date().getTime() - (24 * 3600 * 1000))));
            } catch (SQLException e) {
                // A failed query leaves the warning as it is; the next periodic check runs it
                // again. Throwing here would end the periodic checks.
            }
        }
    }
}
