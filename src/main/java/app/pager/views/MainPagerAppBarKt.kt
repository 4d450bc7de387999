/*
 * Builds the main pager's top app bar, which swaps between a title and an inline search field, and
 * between a normal row of actions and a single Done button. Search visibility and menu expansion
 * are local remembered flags. The query text, badge count, menu entries and done mode come from
 * the caller, and each user choice is reported back through the callbacks. The search icon opens
 * the field, and either the back press or the navigation lambda closes it.
 */
package app.pager.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.activity.compose.BackHandler
import fieldtrials.ui.components.EvriVelAppBar
import com.belvania.fieldtrials.R

@Composable
fun MainPagerAppBar(
    subtitle: String,
    searchQuery: String,
    badgeCount: Int,
    menuItems: List<Int>,
    showDone: Boolean,
    onDoneClicked: () -> Unit,
    onMenuItemClicked: (Int) -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onFiltersClicked: () -> Unit
) {
    // Held with remember, so it resets to false whenever the bar is newly composed.
    val isSearchActive = remember { mutableStateOf(false) }
    val isMenuExpanded = remember { mutableStateOf(false) }

    // Back is intercepted only while search is open or done mode is on. In done mode it first
    // reports onDoneClicked, and in both cases it hides the search field. Otherwise the press
    // passes to the next handler.
    BackHandler(isSearchActive.value || showDone) {
        if (showDone) {
            onDoneClicked()
        }
        isSearchActive.value = false
    }

    EvriVelAppBar(
        titleContent = {
            if (isSearchActive.value) {
                // The field is fully controlled: it shows searchQuery and forwards each edit, so
                // new text appears only once the caller passes it back in. The transparent
                // container and indicators, with onPrimary text, blend the field into the bar.
                TextField(
                    value = searchQuery,
                    onValueChange = onSearchQueryChanged,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.search)) },
                    colors = TextFieldDefaults.colors().copy(
                        focusedTextColor = MaterialTheme.colorScheme.onPrimary,
                        unfocusedTextColor = MaterialTheme.colorScheme.onPrimary,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = MaterialTheme.colorScheme.onPrimary,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                        focusedLabelColor = MaterialTheme.colorScheme.onPrimary,
                        unfocusedLabelColor = MaterialTheme.colorScheme.onPrimary
                    )
                )
            } else {
                Column {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge
                    )
                    // A blank subtitle such as "   " is skipped, so the title stands alone instead
                    // of leaving an empty second line.
                    if (subtitle.isNotBlank()) {
                        Text(
                            text = subtitle,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        navigationIcon = if (isSearchActive.value) {
            {
                // While searching, the bar receives a lambda that only hides the field and leaves
                // the caller's searchQuery untouched. Outside search it receives null.
                isSearchActive.value = false
            }
        } else {
            null
        },
        actionButtons = {
            if (showDone) {
                // Done mode replaces the search, filter and overflow actions. Unlike the back
                // path, this button only reports the click and leaves an open search field open.
                TextButton(
                    onClick = onDoneClicked
                ) {
                    Text(stringResource(R.string.done))
                }
            } else {
                // The icon is hidden while searching, so its toggle only ever turns search on.
                if (!isSearchActive.value) {
                    ActionButton(
                        icon = Icons.Default.Search,
                        onClick = {
                            isSearchActive.value = !isSearchActive.value
                        }
                    )
                }
                // Only the filter action receives a badge count, so it is the only action that can
                // show a number.
                ActionButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_broken_image),
                    badgeCount = badgeCount,
                    onClick = onFiltersClicked
                )
                ActionButton(
                    icon = Icons.Default.MoreVert,
                    onClick = {
                        isMenuExpanded.value = true
                    }
                )
                // Expansion is set true by the overflow button and false after a pick. A dismiss
                // arrives while the menu is open, so the toggle sets it back to false.
                DropdownMenu(
                    expanded = isMenuExpanded.value,
                    onDismissRequest = { isMenuExpanded.value = !isMenuExpanded.value }
                ) {
                    // Each id is resolved with stringResource for its label and passed unchanged
                    // to onMenuItemClicked after the menu closes. An empty list gives an empty
                    // menu.
                    menuItems.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = stringResource(item)
                                )
                            },
                            onClick = {
                                isMenuExpanded.value = false
                                onMenuItemClicked(item)
                            },
                            colors = MenuDefaults.itemColors(
                                textColor = MaterialTheme.colorScheme.onSurface
                            )
                        )
                    }
                }
            }
        }
    )
}

@Composable
private fun ActionButton(
    icon: ImageVector,
    badgeCount: Int? = null,
    contentDescription: String? = null,
    onClick: () -> Unit = {}
) {
    IconButton(
        onClick = onClick,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        // A badgeCount of null, 0 or below draws no badge, while 3 draws a red badge reading "3".
        // Callers that omit the count get a plain icon.
        BadgedBox(
            badge = {
                if (badgeCount != null && badgeCount > 0) {
                    Badge(
                        containerColor = Color.Red,
                        contentColor = Color.White
                    ) {
                        Text(text = badgeCount.toString())
                    }
                }
            }
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription
            )
        }
    }
}
