/*
 * Configures the kotlinx JSON format. Polymorphic Device and MinimumRequiredAppVersionResponse
 * values are written with their concrete subclass named in a jsonModelType field, and unknown keys
 * are skipped when reading.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.networking.models.request.AndroidDevice
import com.elberix.evrivel.quicktrialscore.networking.models.request.Device
import com.elberix.evrivel.quicktrialscore.networking.models.request.IOSDevice
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumRequiredAndroidAppVersionResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumRequiredAppVersionResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumRequiredIOSAppVersionResponse

import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

internal object JsonConfiguration : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.apply {
            // Replaces the default type key. Each polymorphic object carries its subclass's serial
            // name under this key, and decoding fails for a name that is not registered below.
            classDiscriminator = "jsonModelType"
            serializersModule = SerializersModule {
                polymorphic(Device::class) {
                    subclass(AndroidDevice::class)
                    subclass(IOSDevice::class)
                }
                polymorphic(MinimumRequiredAppVersionResponse::class) {
                    subclass(MinimumRequiredAndroidAppVersionResponse::class)
                    subclass(MinimumRequiredIOSAppVersionResponse::class)
                }
            }

            // Fields the server sends that no model declares are dropped instead of failing
            // decoding.
            ignoreUnknownKeys = true
        }
    }
}
