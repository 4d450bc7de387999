/*
 * Lets the user pick which server the app talks to and stores that choice. Each radio button's
 * click handler hides or shows the custom URL field, enables the save button and sets
 * selectedServerUrl, so saveServer always reads whichever option was tapped last. Saving checks
 * the typed URL only when the custom option is chosen. It then swaps the marker for the normalized
 * input, writes the result to PreferenceSettings and closes the screen.
 */
package com.belvania.fieldtrials.activities

import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import api.AddressUtils
import base.BaseActivity
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.ActivityChangeServerBinding
import app.media.PreferenceSettings

class ChangeServerActivity : BaseActivity() {

    // Holds the chosen server URL, or the marker "custom" while the custom field is chosen
    private var selectedServerUrl: String? = null

    private lateinit var binding: ActivityChangeServerBinding

    /**
     * The safe calls make this a no-op when the base class passes no config.
     */
    override fun configureActivity(config: BaseActivity.ActivityConfig?) {
        config?.layoutRes = R.layout.activity_change_server
        config?.hasToolbar = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds to the serverContainer view found in the current layout rather than inflating a
        // new one, so the layout named above must contain that id.
        binding = ActivityChangeServerBinding.bind(findViewById(R.id.serverContainer))

        binding.radioFour.setOnClickListener { selectProduction() }
        binding.radioTwo.setOnClickListener { selectDevelop() }
        binding.radioFive.setOnClickListener { selectStaging() }
        binding.radioThree.setOnClickListener { selectLocal() }
        binding.radioOne.setOnClickListener { selectCustom() }
        binding.saveButton.setOnClickListener { saveServer() }
    } //End onCreate()

    private fun enableConfirmButton() {
        binding.saveButton.isEnabled = true
    }

    private fun hideCustomUrlField() {
        binding.urlInput.visibility = View.INVISIBLE
    }

    private fun selectDevelop() {
        hideCustomUrlField()
        enableConfirmButton()
        selectedServerUrl = "https://develop.service.example"
    }

    private fun selectProduction() {
        hideCustomUrlField()
        enableConfirmButton()
        selectedServerUrl = "https://app.service.example"
    }

    private fun selectLocal() {
        hideCustomUrlField()
        enableConfirmButton()
        selectedServerUrl = "http://10.0.2.2:8080"
    }
    private fun selectStaging() {
        hideCustomUrlField()
        enableConfirmButton()
        selectedServerUrl = "https://staging.service.example"
    }

    private fun selectCustom() {
        showCustomUrlField()
        enableConfirmButton()
        selectedServerUrl = "custom"
    }

    private fun showCustomUrlField() {
        binding.urlInput.visibility = View.VISIBLE
    }

    /**
     * Only the custom option needs a check because the preset addresses are fixed; any other
     * value, null included, counts as valid.
     */
    private fun isCustomUrlValid(): Boolean {
        return when(selectedServerUrl) {
            "custom" -> {
                val url = binding.urlInput.text.toString()
                URLUtil.isValidUrl(url)
            }
            else -> true
        }
    }

    fun saveServer() {

        if(!isCustomUrlValid()) {
            binding.urlInput.error = getString(R.string.serverInputError)
            return
        }

        // Validation above ran on the raw text, but the normalized form is what gets stored, and
        // it replaces the marker so the marker itself is not saved.
        if(selectedServerUrl == "custom") {
            val normalized = AddressUtils.normalize(binding.urlInput.text.toString())
            selectedServerUrl = normalized
        }

        val settings = PreferenceSettings.getInstance()
        settings.setServerUrl(selectedServerUrl)

        finish()
    }

    companion object

} //End ChangeServerActivity
