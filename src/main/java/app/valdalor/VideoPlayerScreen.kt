/*
 * Screen entry that builds a FullscreenVideoView for one titled video file and passes it the app
 * bar presenter.
 */
package app.valdalor

import android.content.Context
import android.view.View
import com.belvania.fieldtrials.appbar.AppBarPresenter
import screens.ActionListener
import java.io.File
import java.lang.ref.WeakReference

class VideoPlayerScreen(
    private val title: String,
    private val videoFile: File,
    private val appBarPresenter: AppBarPresenter
) : ActionListener {
  /**
   * The weak reference to the last created view keeps this screen from holding it in memory after
   * the view is discarded.
   */
  private var viewRef: WeakReference<FullscreenVideoView?> = WeakReference<FullscreenVideoView?>(null)

  override fun createView(context: Context): View {
    val view: FullscreenVideoView = FullscreenVideoView(context)
    viewRef = WeakReference<FullscreenVideoView?>(view)
    view.setPresenter(appBarPresenter)
    view.setVideo(title, videoFile)
    return view
  }

  companion object
}
