/*
 * Form row for a file-valued measurement. init inflates the layout at a fixed 121 dp height and
 * sends clicks to an ObservationEditPresenter, which stays null until setCallback is called, so
 * earlier clicks do nothing. bind reads the file from the MeasurementEditor. It then switches the
 * name text, its top icon and its click target between selecting a file and opening the current
 * one.
 */
package app.valdalor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belvania.fieldtrials.utils.UnitUtils
import com.belvania.fieldtrials.utils.ViewUtils
import app.picture.MeasurementEditor
import com.belvania.fieldtrials.R
import java.io.File

public class ObservationEditFileView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), FieldView {
  private var presenter: ObservationEditPresenter? = null
  private val nameView: TextView
  private val attachButton: Button
  private val imageButton: ImageButton
  private val editButton: Button

  init {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitUtils.dpToPx(121.0f).toInt())
    View.inflate(getContext(), R.layout.view_observation_edit_my_file, this)
    // Because of the !!, construction throws if the layout lacks any of these ids.
    nameView = findViewById(R.id.text1)!!
    attachButton = findViewById(R.id.button1)!!
    imageButton = findViewById(R.id.button)!!
    editButton = findViewById(R.id.button2)!!
    editButton.setOnClickListener({ onAttachClick(it) })
    // attachButton clears the value through setText(null), and bind shows it only when a file is
    // present.
    attachButton.setOnClickListener({ onEditClick(it) })
    findViewById<View>(R.id.button3)!!.setOnClickListener({ onRemoveClick(it) })
  }

  public override fun setCallback(presenter: ObservationEditPresenter) {
    this.presenter = presenter
  }

  private fun onAttachClick(view: View?) {
    presenter?.selectFile()
  }

  private fun onEditClick(view: View?) {
    presenter?.setText(null)
  }

  private fun onRemoveClick(view: View?) {
    presenter?.focusNext()
  }

  private fun iconFor(file: File): Int {
    // Matching uses File.extension, which is the text after the last dot and is case-sensitive, so
    // report.DOCX and a name without a dot both get the generic icon.
    when(file.extension) {
      "doc", "docx" -> return R.drawable.ic_file_word
      "xls", "xlsx" -> return R.drawable.ic_file_excel
      "pdf" -> return R.drawable.ic_file_pdf
      "txt" -> return R.drawable.ic_file_document
      else -> return R.drawable.ic_file_generic
    }
  }

  private fun onFileClick(view: View?) {
    presenter?.selectFile()
  }

  private fun onPreviewClick(view: View?) {
    presenter?.openFile()
  }

  public override fun bind(edit: MeasurementEditor) {
    val file: File? = edit.getFile()
    ViewUtils.setVisible(attachButton, file != null)
    if(file == null) {
      // The zeros clear any icon left over from an earlier bind that had a file.
      nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
      nameView.setText(getContext().getString(R.string.take_picture))
      nameView.setOnClickListener({ onFileClick(it) })
    } else {
      nameView.setCompoundDrawablesWithIntrinsicBounds(0, iconFor(file), 0, 0)
      nameView.setText(getContext().getString(R.string.download))
      nameView.setOnClickListener({ onPreviewClick(it) })
    }
  }

  public override val actionButton: ImageButton
    get() {
      return imageButton
    }

  public override val secondaryButton: ImageButton?
    get() {
      // This row has no secondary button, so callers get null.
      return null
    }
}
