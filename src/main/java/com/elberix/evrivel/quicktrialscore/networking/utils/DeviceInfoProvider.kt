package com.elberix.evrivel.quicktrialscore.networking.utils

import com.elberix.evrivel.quicktrialscore.networking.models.request.Device

interface DeviceInfoProvider {
    /**
     * Callers only read the Device; nothing here sets it.
     */
    fun getDeviceInfo(): Device
}
