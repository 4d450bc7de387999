/*
 * Form row for a video-valued measurement that shows the label and either an add-photo placeholder
 * or a thumbnail taken from the video file. Clicks go to an ObservationEditPresenter stored by
 * setCallback. The presenter is null until then, and every handler uses a safe call, so clicks
 * before setCallback are ignored. bind must be called again after the file changes to refresh the
 * thumbnail and the delete button.
 */
package app.valdalor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.picture.MeasurementEditor
import com.bumptech.glide.Glide
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.ViewObservationActionsHorizontalBinding
import com.belvania.fieldtrials.databinding.ViewObservationEditVideoBinding
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File

public class ObservationEditVideoView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), FieldView {
  constructor(context: Context) : this(context, null, 0)

  private var presenter: ObservationEditPresenter? = null
  /**
   * Property initializers run in declaration order before the init block, so both bindings exist
   * when init sets the listeners.
   */
  private val videoBinding: ViewObservationEditVideoBinding = ViewObservationEditVideoBinding.inflate(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, this)
  /**
   * The actions layout is bound to the root of the inflated video layout, so its buttons are
   * looked up in the same view tree.
   */
  private val actionsBinding: ViewObservationActionsHorizontalBinding = ViewObservationActionsHorizontalBinding.bind(videoBinding.root)

  init {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.list_grid_margin))
    videoBinding.secondButton.setOnClickListener({ onEditClick(it) })
    videoBinding.button.setOnClickListener({ onDeleteClick(it) })
    videoBinding.imageView.setOnClickListener({ onCaptureClick(it) })
    actionsBinding.firstButton.setOnClickListener({ onHelpClick(it) })
  }

  public override fun setCallback(presenter: ObservationEditPresenter) {
    this.presenter = presenter
  }

  private fun onEditClick(view: View?) {
    presenter?.takeVideo()
  }

  private fun onDeleteClick(view: View?) {
    presenter?.setText(null)
  }

  private fun onCaptureClick(view: View?) {
    presenter?.showVideo()
  }

  private fun onHelpClick(view: View?) {
    presenter?.focusNext()
  }

  public override fun bind(edit: MeasurementEditor) {
    videoBinding.textView.setText(edit.getLabel())
    val value: File? = edit.getFile()
    // The button that clears the value is shown only once there is a file to clear.
    videoBinding.button.setVisibility(if(value != null) View.VISIBLE else View.GONE)
    if(value == null) {
      videoBinding.imageView.setScaleType(ImageView.ScaleType.CENTER)
      videoBinding.imageView.setImageResource(R.drawable.ic_add_a_photo)
    } else {
      // Glide decodes the frame at 1000 microseconds into the video, center-crops it, rounds its
      // corners by 16 px and cross-fades it in.
      Glide.with(this).asBitmap().transition(BitmapTransitionOptions.withCrossFade()).load(value).apply(RequestOptions.frameOf(1000L).transform(CenterCrop(), RoundedCorners(16))).into(videoBinding.imageView)
    }
  }

  public override val actionButton: ImageButton
    get() {
      return actionsBinding.secondButton
    }

  public override val secondaryButton: ImageButton?
    get() {
      return null
    }
}
