/*
 * Describes the device in sync requests: the model and Android release come from Build, and the
 * identifier comes from AccountManager or from the caller.
 */
package com.belvania.fieldtrials.sync.api.data;

import android.content.Context;
import android.os.Build;

import account.AccountManager;

public class Device {
    public String device_type;
    public String device_identifier;
    public String android_version;

    public Device(Context context) {
        this.device_type = Build.MODEL;
        this.device_identifier = AccountManager.getInstance(context).getDeviceIdentifier();
        this.android_version = Build.VERSION.RELEASE;
    }

    /**
     * For cases where the identifier is already known, so no Context is needed.
     */
    public Device(String deviceId) {
        this.device_type = Build.MODEL;
        this.device_identifier = deviceId;
        this.android_version = Build.VERSION.RELEASE;
    }
}
