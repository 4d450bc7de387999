/*
 * Renders the file-attachment field of the observation edit form and forwards every tap to an
 * ObservationEditPresenter. The init block fixes the row height, inflates the layout and wires the
 * select, delete and next buttons once. Each handler goes through the nullable presenter, so taps
 * do nothing until attach has been called. update redraws the field from an ObservationEdit on
 * each call: with no file it hides delete and shows a placeholder that opens the picker, and with
 * a file it shows a type icon and an open label that opens it.
 */
package com.belvania.fieldtrials.overview.edit

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit
import com.belvania.fieldtrials.utils.UnitUtils
import com.belvania.fieldtrials.utils.ViewUtils

import java.io.File

class ObservationEditFileView(
    context: Context, attrs: AttributeSet?
) : ConstraintLayout(context, attrs), ObservationEditWidget {

    private val file: TextView
    private val delete: Button
    private val showHelp: ImageButton
    private val selectFile: Button

    /**
     * Null until attach; the handlers read it at tap time, so a later attach takes effect without
     * rewiring any listener.
     */
    private var presenter: ObservationEditPresenter? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitUtils.dpToPx(121F).toInt())
        inflate(context, R.layout.view_observation_edit_file, this)

        file = requireViewById(R.id.file)
        delete = requireViewById(R.id.delete)
        showHelp = requireViewById(R.id.show_help)
        selectFile = requireViewById(R.id.select_file)

        selectFile.setOnClickListener {
            presenter?.selectFile()
        }

        delete.setOnClickListener {
            // Passing null as the input value is how the attachment is removed.
            presenter?.updateInputValue(null)
        }

        requireViewById<View>(R.id.next).setOnClickListener {
            presenter?.focusNext()
        }
    }

    override fun attach(presenter: ObservationEditPresenter) {
        this.presenter = presenter
    }

    override fun update(edit: ObservationEdit) {
        val file = edit.fileValue()
        ViewUtils.setVisible(delete, file != null)
        if (file == null) {
            // Zeros remove any icon left over from an earlier file, since the same view is updated
            // in place.
            this.file.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            this.file.text = context.getString(R.string.observation_edit_file_no_file)
            this.file.setOnClickListener {
                presenter?.selectFile()
            }
        } else {
            // Determine the icon resource based on the file type
            val iconResId = drawableResourceForFileType(file)

            // Show the icon above the label
            this.file.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0)

            this.file.text = context.getString(R.string.open)
            this.file.setOnClickListener {
                presenter?.openFile()
            }
        }
    }

    /**
     * Matches the raw extension case-sensitively: "report.pdf" gets the PDF icon, but "report.PDF"
     * or a name with no dot falls to the generic attach icon.
     */
    private fun drawableResourceForFileType(file: File): Int {
        return when (file.extension) {
            "pdf" -> R.drawable.file_type_pdf
            "doc", "docx" -> R.drawable.file_type_word
            "xls", "xlsx" -> R.drawable.file_type_excel
            "txt" -> R.drawable.file_type_other
            else -> R.drawable.baseline_attach_file_24
        }
    }

    override fun showHelp() : ImageButton = showHelp

    override fun confirmButton() : ImageButton? = null
}
