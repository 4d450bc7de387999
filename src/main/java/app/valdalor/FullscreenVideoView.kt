/*
 * Full-screen video player view that inflates its layout into itself and hooks the touch, button
 * and prepared callbacks in init. setPresenter and setVideo then supply the app bar listener, the
 * title and the file. Touching the surface switches which of the two buttons shows, based on
 * whether playback is running. secondButton starts playback and fades itself out, while
 * firstButton pauses and brings secondButton back.
 */
package app.valdalor

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import com.belvania.fieldtrials.appbar.AppBarPresenter
import com.belvania.fieldtrials.databinding.ViewVideoFullscreenBinding
import java.io.File

public class FullscreenVideoView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
  private val binding: ViewVideoFullscreenBinding

  init {
    orientation = LinearLayout.VERTICAL
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // Passing this as the parent attaches the inflated layout to this LinearLayout, and binding
    // must be assigned before the listeners below can use it.
    binding = ViewVideoFullscreenBinding.inflate(LayoutInflater.from(context), this)
    binding.frame.setOnTouchListener({ view, event -> onSurfaceTouch(binding, view, event) })
    binding.secondButton.setOnClickListener({ view -> onPlayClick(binding, view) })
    binding.firstButton.setOnClickListener({ view -> onPauseClick(binding, view) })
    binding.videoView.setOnPreparedListener({ mediaPlayer -> onVideoPrepared(binding, mediaPlayer) })
  }

  fun setPresenter(presenter: AppBarPresenter) {
    binding.appBar.setNavigationListener(presenter)
  }

  fun setVideo(title: String, video: File) {
    binding.appBar.setTitle(title)
    binding.videoView.setVideoPath(video.absolutePath)
    // Sets the playback position to 1 ms before any start call.
    binding.videoView.seekTo(1)
  }

  fun onPlayClick(binding: ViewVideoFullscreenBinding, view: View) {
    binding.videoView.start()
    // After a 500 ms delay the button fades over 500 ms, so it is gone about one second after the
    // tap.
    binding.secondButton.animate().setStartDelay(500).alpha(0.0f).setDuration(500).setInterpolator(AccelerateInterpolator()).withEndAction(Runnable({ resetPlayButton(binding) })).start()
  }

  fun resetPlayButton(binding: ViewVideoFullscreenBinding) {
    binding.secondButton.visibility = View.GONE
    // Alpha goes back to 1 so the button is opaque the next time it is made visible.
    binding.secondButton.alpha = 1.0f
  }

  fun onVideoPrepared(binding: ViewVideoFullscreenBinding, mediaPlayer: MediaPlayer) {
    binding.videoView.setVideoSize(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
  }

  fun onSurfaceTouch(binding: ViewVideoFullscreenBinding, view: View, event: MotionEvent): Boolean {
    if(binding.videoView.isPlaying) {
      binding.secondButton.visibility = View.GONE
      binding.firstButton.visibility = View.VISIBLE
    } else {
      binding.secondButton.visibility = View.VISIBLE
      binding.firstButton.visibility = View.GONE
    }
    // Returning false leaves the event unconsumed, and the swap runs on every touch event the
    // frame receives, not only on taps.
    return false
  }

  fun onPauseClick(binding: ViewVideoFullscreenBinding, view: View) {
    binding.videoView.pause()
    binding.secondButton.visibility = View.VISIBLE
    binding.firstButton.visibility = View.GONE
  }
}
