package com.belvania.fieldtrials.mvvm.ui.qrreader

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import barcode.scan.BarcodeScanViewModel
import com.belvania.fieldtrials.databinding.FragmentQrReaderBinding
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogData
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The camera screen of [QRReaderActivity]: fragment_qr_reader's toolbar and preview bound to
 * [BarcodeScanViewModel]. The first code read goes to the activity; the toolbar's back arrow
 * closes the screen without a result.
 */
class QRReaderFragment : Fragment() {

    private val viewModel: BarcodeScanViewModel by viewModel()
    private var binding: FragmentQrReaderBinding? = null
    private var alertDialog: AlertDialog? = null

    // Without the camera there is nothing to scan, so a refusal closes the screen. A grant needs
    // no action here: onResume follows and starts the camera.
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentQrReaderBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.setViewModel(viewModel)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.barcodeResultsLiveData.observe(viewLifecycleOwner) { qr ->
            (activity as? QRReaderActivity)?.onQrRead(qr)
        }
        viewModel.dialogActionsLiveData.observe(viewLifecycleOwner) {
            activity?.finish()
        }
        viewModel.dialogStateLiveData.observe(viewLifecycleOwner) { showDialog(it) }
        if (!hasCameraPermission()) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        // The executor was shut down in onPause; the camera is bound again with the new one.
        viewModel.recreateExecutor()
        if (hasCameraPermission()) {
            binding?.let {
                viewModel.startCamera(requireContext(), it.previewView.surfaceProvider, viewLifecycleOwner)
            }
        }
    }

    override fun onPause() {
        viewModel.shutdownExecutor()
        super.onPause()
    }

    override fun onDestroyView() {
        viewModel.releaseCamera()
        alertDialog?.cancel()
        binding = null
        super.onDestroyView()
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun showDialog(data: AlertDialogData) {
        // Only the last shown dialog is kept; a hidden AlertDialogData cancels that one.
        if (data.visible) {
            alertDialog = AlertDialog.Builder(requireContext())
                .setTitle(data.title)
                .setMessage(data.message)
                .setCancelable(false)
                .setPositiveButton(data.positiveButtonText, data.onPositiveButtonClicked?.let {
                    DialogInterface.OnClickListener { di, i -> it.invoke(di, i) }
                }).show()
        } else {
            alertDialog?.cancel()
        }
    }
}
