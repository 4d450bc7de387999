package toolbar

import android.view.MenuItem
import androidx.annotation.StringRes

/**
 * What the toolbar of inc_toolbar shows: IncToolbarBindingImpl binds these values with the
 * extensions in app/ui/toolbar (setTitleResource, setMenuItemClickHandler, setNavigationAction),
 * and the selective sync screen binds title, subtitle and navigationAction itself.
 * A non-null titleResId replaces the title text; a null navigationAction hides the back arrow.
 */
class ToolbarViewModel(
    val title: String?,
    val subtitle: String?,
    @StringRes val titleResId: Int? = null,
    val menuItemClickHandler: ((MenuItem) -> Boolean)? = null,
    val navigationAction: (() -> Unit)? = null
)
