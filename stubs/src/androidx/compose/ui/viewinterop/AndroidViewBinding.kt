// Stand-in for androidx.compose.ui:ui-viewbinding (AndroidViewBinding), not the real library:
// only the member the app calls, built on androidx.compose.ui.viewinterop.AndroidView. Like the
// real one it removes the fragments of the binding's FragmentContainerViews when it leaves the
// composition, so the layout can be inflated again with the same container ids.
package androidx.compose.ui.viewinterop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding

private class BindingHolder<T : ViewBinding> {
    var binding: T? = null
}

/**
 * Inflates the binding with [factory] (the layout's parent is a FrameLayout of the hosting
 * context, attachToParent false), shows its root and runs [update] on the binding on each
 * recomposition.
 */
@Composable
fun <T : ViewBinding> AndroidViewBinding(
    factory: (inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) -> T,
    modifier: Modifier = Modifier,
    update: T.() -> Unit = {}
) {
    val holder = remember { BindingHolder<T>() }
    AndroidView(
        factory = { context ->
            val binding = factory(LayoutInflater.from(context), FrameLayout(context), false)
            holder.binding = binding
            binding.root
        },
        modifier = modifier,
        update = { holder.binding?.update() }
    )
    DisposableEffect(holder) {
        onDispose {
            val root = holder.binding?.root ?: return@onDispose
            val activity = root.context as? FragmentActivity ?: return@onDispose
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager.isStateSaved) return@onDispose
            val transaction = fragmentManager.beginTransaction()
            containers(root).forEach { container ->
                fragmentManager.findFragmentById(container.id)?.let { transaction.remove(it) }
            }
            transaction.commitNow()
        }
    }
}

private fun containers(view: View): List<FragmentContainerView> = when (view) {
    is FragmentContainerView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { containers(view.getChildAt(it)) }
    else -> emptyList()
}
