/*
 * Hosts the main screen: it inflates the layout, finds the navigation host and turns one-shot view
 * model events into navigation, keyboard, QR scanner, permission and dialog actions. The observers
 * are registered in onCreate before the view model handles the launch intent, because
 * observeFreshly only delivers values set after observing starts. QR scanner results flow back
 * into the view model through startVisitSelection. On API 33 and above, notification permission is
 * checked at startup and either requested directly or handed to the view model to explain first.
 */
package com.belvania.fieldtrials.mvvm.ui.main.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.github.kxfeng.livedata.observeFreshly
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.analytics.ScreenName
import com.belvania.fieldtrials.databinding.ActivityMainBinding
import com.belvania.fieldtrials.mvvm.base.setNullableNegativeButton
import com.belvania.fieldtrials.mvvm.base.setNullablePositiveButton
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity
import com.belvania.fieldtrials.mvvm.usecase.ShowStorageWarningUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.main.MainActivityViewModel
import com.belvania.fieldtrials.utils.LogUtils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity() {

    companion object {
        val TAG: String = MainActivity::class.java.simpleName
    }

    private val viewModel: MainActivityViewModel by viewModel()
    private val showStorageWarningUseCase: ShowStorageWarningUseCase by inject()
    private val analytics: EvriVelAnalyticsInterface by inject()

    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreate before any observer is registered. The navigate and popBackStack calls
     * still use safe calls, so they do nothing while it is null.
     */
    var navController: NavController? = null

    /**
     * Keeps the last dialog shown, so a later event whose visible flag is false can cancel it.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val qrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is not checked. Any returned intent carrying this string extra starts
        // visit selection, and a result with no data does nothing.
        it.data?.getStringExtra("extra_key_qr")?.let { qrCode ->
            viewModel.startVisitSelection(qrCode)
        }
    }

    /**
     * Shared by the startup check and the view model's askNotificationPermission event. The
     * outcome is only logged and nothing else depends on it.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted: Boolean ->
        if (isGranted) {
            LogUtils.i(TAG, "Notification permission granted")
        } else {
            LogUtils.i(TAG, "Notification permission denied")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics.logEvent(
            AnalyticEvents.ScreenOpened(
                ScreenName.TRIAL_LIST_V2
            )
        )
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Throws ClassCastException if the fragment container is not a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragment) as NavHostFragment
        navController = navHostFragment.navController
        observeNavigation()
        // Must come after observeNavigation, or any events emitted while handling the intent would
        // not reach the observers.
        viewModel.handleStart(intent)
        showStorageWarningUseCase.execute(this, "v2_list") {}

        askNotificationPermission()
    }

    private fun observeNavigation() {
        viewModel.nextNavigationDestination.observeFreshly(this) {
            navController?.navigate(it)
        }
        viewModel.popNavigationStackEvent.observeFreshly(this) {
            analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "back_navigation"
                )
            )
            navController?.popBackStack()
        }
        viewModel.closeSoftKeyboardEvent.observeFreshly(this) {
            analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "close_soft_keyboard"
                )
            )
            // The safe cast and safe call skip hiding the keyboard if the service is unavailable.
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            im?.hideSoftInputFromWindow(binding.root.windowToken, 0)
        }
        viewModel.startQrReader.observeFreshly(this) {
            val qrReaderIntent = Intent(this, QRReaderActivity::class.java)
            qrLauncher.launch(qrReaderIntent)
        }

        viewModel.askNotificationPermission.observeFreshly(this) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions
            // the event is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        viewModel.alertDialogData.observeFreshly(this) {
            // Logged for every dialog event, including ones that only hide the dialog.
            analytics.logEvent(
                AnalyticEvents.UserMessageEvent(
                    "show_popup",
                    mutableMapOf("title" to it.title),
                ),
            )
            if (it.visible) {
                alertDialog = AlertDialog.Builder(this)
                    .setTitle(it.title)
                    .setMessage(it.message)
                    .setNullablePositiveButton(it.positiveButtonText) { dialog, which ->
                        it.onPositiveButtonClicked?.invoke(
                            dialog,
                            which,
                        )
                    }
                    .setNullableNegativeButton(it.negativeButtonText) { dialog, which ->
                        it.onNegativeButtonClicked?.invoke(
                            dialog,
                            which,
                        )
                    }
                    .show()
            } else {
                // Does nothing if no dialog has been shown yet.
                alertDialog?.cancel()
            }
        }
    }

    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // There are three outcomes: already granted only logs; a previous denial where the
            // system suggests a rationale defers to the view model; otherwise the system prompt is
            // launched right away.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                LogUtils.i(TAG, "Notification permission already granted")
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                LogUtils.i(TAG, "Notification permission denied, asking user again")
                // Leaves the explanation and any further request to the view model instead of
                // prompting here.
                viewModel.showNotificationPermissionDialog()
            } else {
                // Directly ask for the permission
                LogUtils.i(TAG, "Requesting notification permission")
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
