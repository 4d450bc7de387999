package com.google.firebase.ai.type

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration for a voice.
 *
 * @property voiceName The name of the voice to use.
 */
@PublicPreviewAPI
public class Voice(public val voiceName: String) {
  /**
   * Serialized form; the field is written under the key voice_name, not voiceName.
   */
  @Serializable internal data class Internal(@SerialName("voice_name") val voiceName: String)

  internal fun toInternal() = Internal(voiceName)
}
