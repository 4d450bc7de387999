/*
 * Turns a sync-data partner response into PartnerModel, converting its id with toInt and keeping
 * the name.
 */
package app.models

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePartnerAPIModel

fun SyncDataResponsePartnerAPIModel.toModel(): PartnerModel {
    return PartnerModel(id = id.toInt(), name = name)
}
