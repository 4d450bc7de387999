package app.models

import app.syncdata.SyncDataResponsePartnerAPIModel

fun SyncDataResponsePartnerAPIModel.toModel(): PartnerModel {
    // The API id becomes an Int here, so it must fit.
    return PartnerModel(id = id.toInt(), name = name)
}
