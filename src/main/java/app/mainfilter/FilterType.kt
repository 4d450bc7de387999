package app.mainfilter

/**
 * The six lists of the main filter. [id] is handed to the search screen as its unique id and comes
 * back with the selection, so FilterViewModel.updateSelection knows which list it replaces; the
 * ids are also the keys of the search titles in MainFilterNavigation.
 */
enum class FilterType(val id: Int) {
    TRIALS(0),
    VISITS(1),
    CROPS(2),
    SITES(3),
    PARTNERS(4),
    CUSTOMERS(5)
}
