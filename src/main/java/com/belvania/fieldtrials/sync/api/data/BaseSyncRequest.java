/*
 * Common body for sync requests: the app version code and a Device description are captured when
 * the request is built. The nested error types parse server validation responses and ignore
 * unknown fields.
 */
package com.belvania.fieldtrials.sync.api.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

public class BaseSyncRequest {
    public int app_version;
    public Device device;

    public BaseSyncRequest(Context context) {
        this.app_version = getAppVersion(context);
        this.device = new Device(context);
    }

    /**
     * Reads the installed versionCode of this package and falls back to 0 if the package manager
     * cannot find it.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ValidationError {
        public List<String> tenant;
        public List<String> app_version;
        public List<EntityError> facts;
        public List<EntityError> extras;

        /**
         * True as soon as one entity error has a non-empty dataset_id list. A null list, or errors
         * whose dataset_id lists are all null or empty, give false.
         */
        private boolean hasEntityError(List<EntityError> entityErrors) {
            if (entityErrors != null) {
                for (EntityError error : entityErrors) {
                    if (error.dataset_id != null && error.dataset_id.size() > 0)
                        return true;
                }
            }
            return false;
        }

        /**
         * Checks fact errors first, then extra errors.
         */
        public boolean hasDatasetIdError() {
            return hasEntityError(facts) || hasEntityError(extras);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EntityError {
        public List<String> dataset_id;
    }
}
