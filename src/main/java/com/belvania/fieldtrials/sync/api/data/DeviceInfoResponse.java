/*
 * Server reply about this device. Unknown fields are ignored, and a boxed Boolean leaves
 * upload_db_on_next_sync null when it is absent.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfoResponse {
    public String device_identifier;
    public String android_version;
    public String device_type;

    @JsonProperty("upload_db_on_next_sync")
    public Boolean uploadDatabase;
}
