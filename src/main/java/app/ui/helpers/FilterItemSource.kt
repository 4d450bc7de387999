package app.ui.helpers

/**
 * The items of one filter toggle list (com.belvania.fieldtrials.overview.filters.components.ToggleListView):
 * how many there are, each one's name and checked state, and whether the list shows all of them.
 */
interface FilterItemSource {
    fun count(): Int

    fun getName(index: Int): String

    fun isChecked(index: Int): Boolean

    fun isExpanded(): Boolean
}
