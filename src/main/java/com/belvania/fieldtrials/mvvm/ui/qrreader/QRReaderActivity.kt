package com.belvania.fieldtrials.mvvm.ui.qrreader

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.ActivityQrreaderBinding

/**
 * Reads one QR code with the camera and hands it back to the screen that started it: result code
 * [RESULT_QR_READ] with the code's text under [EXTRA_KEY_QR] (home/AppContent, router/ScreenRouter
 * and the list screens read it as a plot id). Leaving the screen without a code returns no data.
 * The scanning itself runs in [QRReaderFragment].
 */
class QRReaderActivity : AppCompatActivity() {

    companion object {
        const val RESULT_QR_READ = 2
        const val EXTRA_KEY_QR = "extra_key_qr"
    }

    private lateinit var binding: ActivityQrreaderBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrreaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, QRReaderFragment())
                .commit()
        }
    }

    fun onQrRead(qr: String) {
        setResult(RESULT_QR_READ, Intent().putExtra(EXTRA_KEY_QR, qr))
        finish()
    }
}
