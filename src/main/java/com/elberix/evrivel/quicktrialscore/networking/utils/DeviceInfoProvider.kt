package com.elberix.evrivel.quicktrialscore.networking.utils

import com.elberix.evrivel.quicktrialscore.networking.models.request.Device

interface DeviceInfoProvider {
    /**
     * Being a val, callers only read the Device; nothing here sets it.
     */
    val deviceInfo: Device
}
