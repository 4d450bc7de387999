package app.visitlist.views

import P1.d_2
import U1.Z0_2
import W0.a1_2
import W0.c0_2
import W0.d0_2
import W0.h0
import W0.r0_2
import Z0.I0_2
import Z0.c2_2
import Z0.n1_2
import Z0.o_2
import Z0.t2_2
import Z0.y_2
import android.content.Context
import androidx.compose.foundation.layout.u_2
import androidx.compose.foundation.layout.z_2
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.f_2
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import fieldtrials.ui.components.ConditionalModifierKt
import dates.VisitDate
import h1.p_2
import h2.i_2
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects
import app.trial4.CountState
import app.trial4.DateViewType
import app.trial4.VisitListItem
import q1.e_2
import app.visitlist.VisitStatusResources
import app.chart.DataState
import t1.k0_2
import t1.l0_2
import ui.theme.ThemeColors
import u0.A0_2
import u0.B0_2
import u0.n_2
import u0.r_2
import u0.s_2
import u0.v0_2
import u0.y0_2
import util.DateTexts
import util.ModifierUtils

// Menu button click: runs the selected-state action, otherwise opens the options dropdown.
private fun invokeOrToggle(flag: Boolean, onTrue: (() -> Unit)?, state: I0_2) {
    if (flag) {
        // onTrue must be non-null whenever flag is true, or the !! throws NullPointerException. A
        // defaulted onSelectedClick is a no-op lambda, so only an explicit null reaches this.
        onTrue!!.invoke()
    } else {
        setMenuExpanded(state, true)
    }
}

/**
 * Button icon: flag picks one of two drawables at size 24 in the given tint. The caller passes
 * isSelected, the same flag that chooses between running the action and opening the menu.
 */
private fun drawCheckIcon(flag: Boolean, tint: Long, composer: o_2, changed: Int) {
    if (composer.q((changed and 3) != 2, changed and 1)) {
        if (y_2.L()) {
            y_2.U(
                -104570077,
                changed,
                -1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.ScheduledVisitListItemView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ScheduledVisitListItemView.kt:253)"
            )
        }
        d0_2.a(
            d_2.c(if (flag) 2131165385 else 2131165441, composer, 0),
            null,
            z_2.p(Modifier, i_2.l(24f)),
            tint,
            composer,
            432,
            0
        )
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        composer.L()
    }
}

private fun hideDropdown(state: I0_2) {
    setMenuExpanded(state, false)
}

/**
 * Repeats the full call for a restart, with the original changed or 1, changed1 and the same
 * default mask. Defaulted callbacks are therefore rebuilt the same way.
 */
private fun renderItem(
    isActive: Boolean,
    dateViewType: DateViewType,
    dueDate: Long?,
    isSelected: Boolean,
    date: VisitDate?,
    visitName: String,
    trialName: String,
    siteCount: Int,
    siteNames: String,
    countState: CountState,
    measurementCount: DataState<*>,
    showMenu: Boolean,
    isMenuEnabled: Boolean,
    visitOptions: List<VisitListItem.VisitAction>,
    onClick: (() -> Unit)?,
    onSelectedClick: (() -> Unit)?,
    onOptionSelected: ((VisitListItem.VisitAction) -> Unit)?,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: o_2
) {
    ScheduledVisitListItemView(
        isActive, dateViewType, dueDate, isSelected, date, visitName,
        trialName, siteCount, siteNames, countState, measurementCount, showMenu,
        isMenuEnabled, visitOptions, onClick, onSelectedClick, onOptionSelected,
        composer,
        n1_2.a(changed or 1),
        n1_2.a(changed1),
        default
    )
}

/**
 * expanded and onDismiss go straight to the menu. Each action becomes one item that passes itself
 * to onAction.
 */
private fun VisitDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<VisitListItem.VisitAction>,
    onAction: ((VisitListItem.VisitAction) -> Unit)?,
    composer: o_2,
    changed: Int
) {
    var dirty = changed
    val composer1 = composer.i(1778194829)
    // Slots are expanded bits 1-3, onDismiss 4-6, actions 7-9, onAction 10-12. A slot already
    // non-zero in changed is kept as passed.
    if ((changed and 6) == 0) {
        dirty = (if (composer1.a(expanded)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer1.F(onDismiss)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer1.F(actions)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer1.F(onAction)) 2048 else 1024)
    }
    // 0x493 keeps bit 0 and the low bit of each of the four slots. With every slot at 2, dirty is
    // 2+16+128+1024 = 1170, which equals the mask result, so the first argument is false. If
    // actions reports 256 instead, 1298 and 0x493 gives 1042, so it is true.
    if (composer1.q((dirty and 0x493) != 1170, dirty and 1)) {
        if (y_2.L()) {
            y_2.U(
                1778194829,
                dirty,
                -1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.VisitItemDropdown (ScheduledVisitListItemView.kt:422)"
            )
        }
        // dirty and 0x7e forwards the expanded and onDismiss slots (bits 1-6) unchanged, because
        // they are also the first two arguments here.
        W0.d_2.a(
            expanded,
            onDismiss,
            null,
            0L,
            null,
            null,
            null,
            0L,
            0f,
            0f,
            null,
            p_2.d(
                1662018632,
                true,
                { menuScope: r_2, menuComposer: o_2, menuChanged: Int ->
                    dropdownMenuContent(actions, onAction, menuScope, menuComposer, menuChanged)
                },
                composer1,
                54
            ),
            composer1,
            dirty and 0x7e,
            48,
            2044
        )
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        composer1.L()
    }
    // The restart lambda gets the caller's changed, not dirty, so the slots filled here are
    // recomputed on the rerun.
    val endScope = composer1.l()
    if (endScope != null) {
        endScope.a { nextComposer: o_2, _: Int ->
            restartVisitDropdown(expanded, onDismiss, actions, onAction, changed, nextComposer)
        }
    }
}

private fun dropdownMenuContent(
    actions: List<VisitListItem.VisitAction>,
    onAction: ((VisitListItem.VisitAction) -> Unit)?,
    menuScope: r_2,
    composer: o_2,
    changed: Int
) {
    if (composer.q((changed and 0x11) != 16, changed and 1)) {
        if (y_2.L()) {
            y_2.U(
                1662018632,
                changed,
                -1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.VisitItemDropdown.<anonymous> (ScheduledVisitListItemView.kt:427)"
            )
        }
        // Items follow list order; an empty list gives an open menu with no items.
        for (action in actions) {
            val text = p_2.d(
                -1105088543,
                true,
                { textComposer: o_2, textChanged: Int -> dropdownItemText(action, textComposer, textChanged) },
                composer,
                54
            )
            // The item click is rebuilt when onAction or this action differ, or when D() yields
            // the o_2.a.a() marker.
            val invalid = composer.U(onAction) or composer.F(action)
            var onItemClick = composer.D()
            if (invalid || onItemClick === o_2.a.a()) {
                onItemClick = { selectAction(onAction, action) }
                composer.v(onItemClick)
            }
            W0.d_2.b(
                text,
                onItemClick as () -> Unit,
                null,
                null,
                p_2.d(
                    496774885,
                    true,
                    { iconComposer: o_2, iconChanged: Int ->
                        dropdownItemTrailingIcon(action, iconComposer, iconChanged)
                    },
                    composer,
                    54
                ),
                false,
                null,
                null,
                null,
                composer,
                24582,
                492
            )
        }
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        composer.L()
    }
}

private fun dropdownItemText(action: VisitListItem.VisitAction, composer: o_2, changed: Int) {
    if (composer.q((changed and 3) != 2, changed and 1)) {
        if (y_2.L()) {
            y_2.U(
                -1105088543,
                changed,
                -1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.VisitItemDropdown.<anonymous>.<anonymous>.<anonymous> (ScheduledVisitListItemView.kt:430)"
            )
        }
        a1_2.b(
            P1.g_2.a(VisitStatusResources.titleRes(action), composer, 0),
            null, 0L, 0L, null, null,
            null, 0L, null, null,
            0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070
        )
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        composer.L()
    }
}

/**
 * Throws NullPointerException when onAction is null, only at click time, never while the menu is
 * drawn.
 */
private fun selectAction(onAction: ((VisitListItem.VisitAction) -> Unit)?, action: VisitListItem.VisitAction) {
    onAction!!.invoke(action)
}

private fun dropdownItemTrailingIcon(action: VisitListItem.VisitAction, composer: o_2, changed: Int) {
    if (composer.q((changed and 3) != 2, changed and 1)) {
        if (y_2.L()) {
            y_2.U(
                496774885,
                changed,
                -1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.VisitItemDropdown.<anonymous>.<anonymous>.<anonymous> (ScheduledVisitListItemView.kt:435)"
            )
        }
        // The check mark, at size 18, appears only when isChecked() is true. Unchecked items still
        // call V with their own constant, and P follows both branches.
        if (action.isChecked()) {
            composer.V(-1036649938)
            d0_2.a(
                d_2.c(2131165404, composer, 6),
                null,
                z_2.p(Modifier, i_2.l(18f)),
                0L,
                composer,
                432,
                8
            )
        } else {
            composer.V(-1054520291)
        }
        composer.P()
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        composer.L()
    }
}

private fun restartVisitDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<VisitListItem.VisitAction>,
    onAction: ((VisitListItem.VisitAction) -> Unit)?,
    changed: Int,
    composer: o_2
) {
    VisitDropdown(expanded, onDismiss, actions, onAction, composer, n1_2.a(changed or 1))
}

/**
 * The day is drawn only when not blank and the year only when non-null and not blank. The month is
 * always drawn, at size 16 and centered; the year uses size 12.
 */
fun DateContainer(
    backgroundColor: Long,
    day: String,
    month: String,
    year: String?,
    composer: o_2,
    changed: Int
) {
    var dirty = changed
    val composer1 = composer.i(-2028251520)
    // Slots are backgroundColor bits 1-3, day 4-6, month 7-9, year 10-12.
    if ((changed and 6) == 0) {
        dirty = (if (composer1.d(backgroundColor)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer1.U(day)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer1.U(month)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer1.U(year)) 2048 else 1024)
    }
    if (composer1.q((dirty and 0x493) != 1170, dirty and 1)) {
        if (y_2.L()) {
            y_2.U(
                -2028251520,
                dirty,
                -1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.DateContainer (ScheduledVisitListItemView.kt:384)"
            )
        }
        val modifier = u_2.n(
            androidx.compose.foundation.b_2.b(
                e_2.a(z_2.t(Modifier, i_2.l(44f)), C0.i_2.c(i_2.l(2f))),
                backgroundColor,
                null,
                2,
                null
            ),
            i_2.l(4f)
        )
        val horizontalAlignment = m1.e_2.a.g()
        val measurePolicy = n_2.a(u0.d_2.a.h(), horizontalAlignment, composer1, 48)
        val compositeKeyHash = Z0.i_2.b(composer1, 0).hashCode()
        val localMap = composer1.t()
        val materialized = androidx.compose.ui.c_2.e(composer1, modifier)
        val nodeFactory = f_2.m
        val constructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(constructor)
        } else {
            composer1.u()
        }
        val updater = t2_2.a(composer1)
        t2_2.b(updater, measurePolicy, nodeFactory.c())
        t2_2.b(updater, localMap, nodeFactory.e())
        val setCompositeKeyHash = nodeFactory.b()
        if (updater.g() || updater.D() != compositeKeyHash) {
            updater.v(compositeKeyHash)
            updater.s(compositeKeyHash, setCompositeKeyHash)
        }
        t2_2.b(updater, materialized, nodeFactory.d())
        if (day.isNotBlank()) {
            composer1.V(1222764904)
            val dayTheme = h0.a
            val dayThemeChanged = h0.b
            val dayStyle = Z0_2.c(
                dayTheme.c(composer1, dayThemeChanged).m(), 0L, 0L, Y1.s_2.b.e(), null, null, null, null, 0L, null,
                null, null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777211, null
            )
            // dirty shr 3 and 0xe moves day's slot (bits 4-6) to bits 1-3, the slot of the text
            // argument.
            a1_2.b(
                day, null, dayTheme.a(composer1, dayThemeChanged).D(), 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, dayStyle, composer1, dirty shr 3 and 0xe, 0, 65530
            )
            composer1.P()
        } else {
            composer1.V(1206126584)
            composer1.P()
        }
        val monthFontSize = h2.y_2.f(16)
        val centerAlign = f2.j_2.b.a()
        val theme = h0.a
        val themeChanged = h0.b
        // dirty shr 6 and 0xe moves month's slot to bits 1-3. The 0xc00 fills the font-size slot
        // (bits 10-12).
        a1_2.b(
            month, null, theme.a(composer1, themeChanged).D(), monthFontSize, null, null, null, 0L, null,
            f2.j_2.h(centerAlign), 0L, 0, false, 0, 0, null, null, composer1, dirty shr 6 and 0xe or 0xc00, 0, 130546
        )
        if (!year.isNullOrBlank()) {
            composer1.V(1223206313)
            val yearFontSize = h2.y_2.f(12)
            a1_2.b(
                year, null, theme.a(composer1, themeChanged).D(), yearFontSize, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, null, composer1, dirty shr 9 and 0xe or 0xc00, 0, 131058
            )
        } else {
            composer1.V(1206126584)
        }
        composer1.P()
        composer1.x()
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        composer1.L()
    }
    val endScope = composer1.l()
    if (endScope != null) {
        endScope.a { nextComposer: o_2, _: Int ->
            DateContainerWrapper(backgroundColor, day, month, year, changed, nextComposer)
        }
    }
}

private fun DateContainerWrapper(
    backgroundColor: Long,
    day: String,
    month: String,
    year: String?,
    changed: Int,
    composer: o_2
) {
    DateContainer(backgroundColor, day, month, year, composer, n1_2.a(changed or 1))
}

/**
 * SINGLE and START show DateContainer. MIDDLE and END show no day, month or year text, only blocks
 * filled with backgroundColor.
 */
fun DateView(
    dateViewType: DateViewType,
    isSelected: Boolean,
    day: String,
    month: String,
    year: String?,
    composer: o_2,
    changed: Int
) {
    var dirty = changed
    val composer1 = composer.i(1522453488)
    // Slots are dateViewType (compared by ordinal) bits 1-3, isSelected 4-6, day 7-9, month 10-12,
    // year 13-15. 0x2493 against 9362 (0x2492) applies the same all-2 rule to five slots.
    if ((changed and 6) == 0) {
        dirty = (if (composer1.c(dateViewType.ordinal)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer1.a(isSelected)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer1.U(day)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer1.U(month)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer1.U(year)) 16384 else 8192)
    }
    if (composer1.q((dirty and 0x2493) != 9362, dirty and 1)) {
        if (y_2.L()) {
            y_2.U(
                1522453488,
                dirty,
                -1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.DateView (ScheduledVisitListItemView.kt:309)"
            )
        }
        val backgroundColor: Long
        // The same color fills the badge and every connecting block, so all parts of one row's
        // column match.
        if (isSelected) {
            composer1.V(-1506038719)
            composer1.P()
            backgroundColor = k0_2.m(ThemeColors.selectedAccent(), 0.5f, 0f, 0f, 0f, 14, null)
        } else {
            composer1.V(-1506037976)
            backgroundColor = ThemeColors.dateBackground(composer1, 0)
            composer1.P()
        }
        val minimalDateHeight = i_2.l(16f)
        val modifierCompanion = Modifier
        val modifier = z_2.g(
            z_2.t(u_2.r(modifierCompanion, i_2.l(8f), 0f, 0f, 0f, 14, null), i_2.l(44f)),
            i_2.l(88f)
        )
        val horizontalAlignment = m1.e_2.a.g()
        val measurePolicy = n_2.a(u0.d_2.a.h(), horizontalAlignment, composer1, 48)
        val compositeKeyHash = Z0.i_2.b(composer1, 0).hashCode()
        val localMap = composer1.t()
        val materialized = androidx.compose.ui.c_2.e(composer1, modifier)
        val nodeFactory = f_2.m
        val constructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(constructor)
        } else {
            composer1.u()
        }
        val updater = t2_2.a(composer1)
        t2_2.b(updater, measurePolicy, nodeFactory.c())
        t2_2.b(updater, localMap, nodeFactory.e())
        val setCompositeKeyHash = nodeFactory.b()
        if (updater.g() || updater.D() != compositeKeyHash) {
            updater.v(compositeKeyHash)
            updater.s(compositeKeyHash, setCompositeKeyHash)
        }
        t2_2.b(updater, materialized, nodeFactory.d())
        val columnScope = s_2.a
        when (dateViewType) {
            DateViewType.SINGLE -> {
                composer1.V(-210303424)
                // SINGLE uses the same 0.15f factor before and after the badge, keeping it
                // symmetric.
                B0_2.a(u0.q_2.a(columnScope, modifierCompanion, 0.15f, false, 2, null), composer1, 0)
                // dirty shr 3 and 0x1ff0 moves day, month and year from bits 7-15 to bits 4-12,
                // the second to fourth slots of DateContainer. Its first slot (backgroundColor)
                // stays 0 and is checked inside.
                DateContainer(backgroundColor, day, month, year, composer1, dirty shr 3 and 0x1ff0)
                B0_2.a(u0.q_2.a(columnScope, modifierCompanion, 0.15f, false, 2, null), composer1, 0)
                composer1.P()
            }

            DateViewType.START -> {
                composer1.V(-209905353)
                B0_2.a(u0.q_2.a(columnScope, modifierCompanion, 0.15f, false, 2, null), composer1, 0)
                DateContainer(backgroundColor, day, month, year, composer1, dirty shr 3 and 0x1ff0)
                // START puts a filled block after the badge instead of a second spacer, so the
                // color continues past the badge.
                androidx.compose.foundation.layout.e_2.b(
                    androidx.compose.foundation.b_2.b(
                        z_2.t(
                            u0.q_2.a(columnScope, modifierCompanion, 0.15f, false, 2, null),
                            minimalDateHeight
                        ),
                        backgroundColor,
                        null,
                        2,
                        null
                    ),
                    composer1,
                    0
                )
                composer1.P()
            }

            DateViewType.MIDDLE -> {
                composer1.V(-209352871)
                // MIDDLE is a single filled block with factor 1.0f.
                androidx.compose.foundation.layout.e_2.b(
                    androidx.compose.foundation.b_2.b(
                        z_2.t(
                            u0.q_2.a(columnScope, modifierCompanion, 1.0f, false, 2, null),
                            minimalDateHeight
                        ),
                        backgroundColor,
                        null,
                        2,
                        null
                    ),
                    composer1,
                    0
                )
                composer1.P()
            }

            DateViewType.END -> {
                composer1.V(-209071577)
                // END draws a filled block (0.3f), then a 22 by 22 marker, then a 0.3f spacer.
                androidx.compose.foundation.layout.e_2.b(
                    androidx.compose.foundation.b_2.b(
                        z_2.t(
                            u0.q_2.a(columnScope, modifierCompanion, 0.3f, false, 2, null),
                            minimalDateHeight
                        ),
                        backgroundColor,
                        null,
                        2,
                        null
                    ),
                    composer1,
                    0
                )
                val endMarkerSize = 22f
                androidx.compose.foundation.layout.e_2.b(
                    androidx.compose.foundation.b_2.b(
                        e_2.a(
                            z_2.t(z_2.g(modifierCompanion, i_2.l(endMarkerSize)), i_2.l(endMarkerSize)),
                            C0.i_2.c(i_2.l(4f))
                        ),
                        backgroundColor,
                        null,
                        2,
                        null
                    ),
                    composer1,
                    0
                )
                B0_2.a(u0.q_2.a(columnScope, modifierCompanion, 0.3f, false, 2, null), composer1, 0)
                composer1.P()
            }

            else -> {
                composer1.V(-560973615)
                composer1.P()
                // Reached only for a DateViewType constant other than the four above.
                throw NoWhenBranchMatchedException()
            }
        }
        composer1.x()
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        composer1.L()
    }
    val endScope = composer1.l()
    if (endScope != null) {
        endScope.a { nextComposer: o_2, _: Int ->
            DateViewWrapper(dateViewType, isSelected, day, month, year, changed, nextComposer)
        }
    }
}

private fun DateViewWrapper(
    dateViewType: DateViewType,
    isSelected: Boolean,
    day: String,
    month: String,
    year: String?,
    changed: Int,
    composer: o_2
) {
    DateView(
        dateViewType,
        isSelected,
        day,
        month,
        year,
        composer,
        n1_2.a(changed or 1)
    )
}

/**
 * One visit row holds a date column, trial, visit and site lines, and the measurement count. It
 * also has an optional options button with dropdown, an optional due-date banner, and an overlay
 * when inactive. With their default bits set, onClick becomes null and the other two callbacks
 * become no-op lambdas.
 */
fun ScheduledVisitListItemView(
    isActive: Boolean,
    dateViewType: DateViewType,
    dueDate: Long?,
    isSelected: Boolean,
    date: VisitDate?,
    visitName: String,
    trialName: String,
    siteCount: Int,
    siteNames: String,
    countState: CountState,
    measurementCount: DataState<*>,
    showMenu: Boolean,
    isMenuEnabled: Boolean,
    visitOptions: List<VisitListItem.VisitAction>,
    onClick: (() -> Unit)?,
    onSelectedClick: (() -> Unit)?,
    onOptionSelected: ((VisitListItem.VisitAction) -> Unit)?,
    composer: o_2,
    changed: Int,
    changed1: Int,
    default: Int
) {
    var dirty = changed
    var dirty1 = changed1
    val composer1 = composer.i(-1446220740)
    // dirty holds one 3-bit slot per parameter at bits 3k+1..3k+3, with bit 0 kept separate. The
    // slots run isActive, dateViewType, dueDate, isSelected, date, visitName, trialName,
    // siteCount, siteNames, countState. A slot the caller already filled is kept; an empty one
    // gets 4 or 2 from the check on the current value.
    if ((changed and 6) == 0) {
        dirty = changed or (if (composer1.a(isActive)) 4 else 2)
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer1.c(dateViewType.ordinal)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer1.U(dueDate)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer1.a(isSelected)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer1.F(date)) 16384 else 8192)
    }
    if ((changed and 0x30000) == 0) {
        dirty = dirty or (if (composer1.U(visitName)) 131072 else 65536)
    }
    if ((changed and 0x180000) == 0) {
        dirty = dirty or (if (composer1.U(trialName)) 1048576 else 524288)
    }
    if ((changed and 0xc00000) == 0) {
        dirty = dirty or (if (composer1.c(siteCount)) 8388608 else 4194304)
    }
    if ((changed and 0x6000000) == 0) {
        dirty = dirty or (if (composer1.U(siteNames)) 67108864 else 33554432)
    }
    if ((changed and 0x30000000) == 0) {
        dirty = dirty or (if (composer1.c(countState.ordinal)) 536870912 else 268435456)
    }
    // dirty1 uses the same layout for measurementCount, showMenu, isMenuEnabled, visitOptions,
    // onClick, onSelectedClick and onOptionSelected. Bit 3 of changed1 (0x8) picks F() over U()
    // for measurementCount.
    if ((changed1 and 6) == 0) {
        val countChanged =
            if ((changed1 and 8) == 0) composer1.U(measurementCount) else composer1.F(measurementCount)
        dirty1 = changed1 or (if (countChanged) 4 else 2)
    }
    if ((changed1 and 0x30) == 0) {
        dirty1 = dirty1 or (if (composer1.a(showMenu)) 32 else 16)
    }
    if ((changed1 and 0x180) == 0) {
        dirty1 = dirty1 or (if (composer1.a(isMenuEnabled)) 256 else 128)
    }
    if ((changed1 and 0xc00) == 0) {
        dirty1 = dirty1 or (if (composer1.F(visitOptions)) 2048 else 1024)
    }
    // A defaulted callback ignores the passed value and fills its slot with both low bits, e.g.
    // 0x6000 for onClick. onClick, onSelectedClick and onOptionSelected are bits 14, 15 and 16 of
    // default.
    val onClickDefault = default and 0x4000
    if (onClickDefault != 0) {
        dirty1 = dirty1 or 0x6000
    } else if ((changed1 and 0x6000) == 0) {
        dirty1 = dirty1 or (if (composer1.F(onClick)) 16384 else 8192)
    }
    val onSelectedClickDefault = default and 0x8000
    if (onSelectedClickDefault != 0) {
        dirty1 = dirty1 or 0x30000
    } else if ((changed1 and 0x30000) == 0) {
        dirty1 = dirty1 or (if (composer1.F(onSelectedClick)) 131072 else 65536)
    }
    val onOptionSelectedDefault = default and 0x10000
    if (onOptionSelectedDefault != 0) {
        dirty1 = dirty1 or 0x180000
    } else if ((changed1 and 0x180000) == 0) {
        dirty1 = dirty1 or (if (composer1.F(onOptionSelected)) 1048576 else 524288)
    }
    val onOptionSelectedValue: ((VisitListItem.VisitAction) -> Unit)?
    val onSelectedClickValue: (() -> Unit)?
    val onClickValue: (() -> Unit)?
    if (composer1.q((dirty and 0x12492493) != 306783378 || (0x92493 and dirty1) != 599186, dirty and 1)) {
        onClickValue = if (onClickDefault != 0) null else onClick
        if (onSelectedClickDefault != 0) {
            var rememberedClick = composer1.D()
            if (rememberedClick === o_2.a.a()) {
                rememberedClick = {}
                composer1.v(rememberedClick)
            }
            onSelectedClickValue = rememberedClick as () -> Unit
        } else {
            onSelectedClickValue = onSelectedClick
        }
        if (onOptionSelectedDefault != 0) {
            var rememberedSelect = composer1.D()
            if (rememberedSelect === o_2.a.a()) {
                rememberedSelect = { _: VisitListItem.VisitAction -> }
                composer1.v(rememberedSelect)
            }
            onOptionSelectedValue = rememberedSelect as (VisitListItem.VisitAction) -> Unit
        } else {
            onOptionSelectedValue = onOptionSelected
        }
        if (y_2.L()) {
            y_2.U(
                -1446220740,
                dirty,
                dirty1,
                "com.example.fieldtrials.mvvm.ui.main.visitlist.views.ScheduledVisitListItemView (ScheduledVisitListItemView.kt:84)"
            )
        }
        // The open state is created from false, so every row starts with its menu closed.
        var rememberedExpanded = composer1.D()
        val composerCompanion = o_2.a
        if (rememberedExpanded === composerCompanion.a()) {
            rememberedExpanded = c2_2.i(false, null, 2, null)
            composer1.v(rememberedExpanded)
        }
        val menuExpanded = rememberedExpanded as I0_2
        // One "dd MMM" formatter per row, built with the default locale when the slot is first
        // filled and reused after that.
        var rememberedFormat = composer1.D()
        if (rememberedFormat === composerCompanion.a()) {
            rememberedFormat = SimpleDateFormat("dd MMM", Locale.getDefault())
            composer1.v(rememberedFormat)
        }
        val format: DateFormat = rememberedFormat as SimpleDateFormat
        val day = DateTexts.dayText(date)
        val formattedMonth = if (date != null) DateTexts.monthText(date, 3) else null
        val month: String
        // month falls back to a string resource when date is null or monthText returns null, so
        // DateContainer always gets a non-null month. Each branch calls V with its own constant,
        // and both are closed by the single P below.
        if (formattedMonth == null) {
            composer1.V(1751302327)
            month = (composer1.f(AndroidCompositionLocals_androidKt.g()) as Context).getString(2131821169)
        } else {
            composer1.V(1751300653)
            month = formattedMonth
        }
        composer1.P()
        val year = DateTexts.yearText(date)
        val modifierCompanion = Modifier
        val alignment = m1.e_2.a
        val nodeFactory = f_2.m

        // Outer box
        val boxPolicy = androidx.compose.foundation.layout.e_2.i(alignment.o(), false)
        val boxHash = Z0.i_2.b(composer1, 0).hashCode()
        val boxLocals = composer1.t()
        val boxModifier = androidx.compose.ui.c_2.e(composer1, modifierCompanion)
        val boxConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(boxConstructor)
        } else {
            composer1.u()
        }
        val boxUpdater = t2_2.a(composer1)
        t2_2.b(boxUpdater, boxPolicy, nodeFactory.c())
        t2_2.b(boxUpdater, boxLocals, nodeFactory.e())
        val boxSetHash = nodeFactory.b()
        if (boxUpdater.g() || boxUpdater.D() != boxHash) {
            boxUpdater.v(boxHash)
            boxUpdater.s(boxHash, boxSetHash)
        }
        t2_2.b(boxUpdater, boxModifier, nodeFactory.d())
        val boxScope = androidx.compose.foundation.layout.j_2.a
        // The row click is enabled only when onClickValue is non-null; invokeItemClick checks for
        // null again.
        val hasClick = onClickValue != null
        // The click lambda is rebuilt when onClick's slot equals 0x4000 (value 4). A defaulted
        // onClick leaves 0x6000 there, which never matches, so that lambda is built only once.
        val clickChanged = (0xe000 and dirty1) == 16384
        var rememberedItemClick = composer1.D()
        if (clickChanged || rememberedItemClick === composerCompanion.a()) {
            val capturedClick = onClickValue
            rememberedItemClick = { invokeItemClick(capturedClick) }
            composer1.v(rememberedItemClick)
        }
        val clickableModifier = androidx.compose.foundation.e_2.h(
            modifierCompanion, hasClick, null, null, null, rememberedItemClick as () -> Unit, 14, null
        )
        val isInactive = !isActive
        var rememberedInactive = composer1.D()
        if (rememberedInactive === composerCompanion.a()) {
            rememberedInactive = { modifier: Modifier -> inactiveModifier(modifier) }
            composer1.v(rememberedInactive)
        }
        val conditionalModifier = ConditionalModifierKt.conditional(
            clickableModifier,
            isInactive,
            rememberedInactive as (Modifier) -> Modifier
        )
        val theme = h0.a
        val themeChanged = h0.b
        val backgroundModifier = androidx.compose.foundation.b_2.b(
            conditionalModifier, theme.a(composer1, themeChanged).O(), null, 2, null
        )

        // Main column
        val arrangement = u0.d_2.a
        val columnPolicy = n_2.a(arrangement.h(), alignment.k(), composer1, 0)
        val columnHash = Z0.i_2.b(composer1, 0).hashCode()
        val columnLocals = composer1.t()
        val columnModifier = androidx.compose.ui.c_2.e(composer1, backgroundModifier)
        val columnConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(columnConstructor)
        } else {
            composer1.u()
        }
        val columnUpdater = t2_2.a(composer1)
        t2_2.b(columnUpdater, columnPolicy, nodeFactory.c())
        t2_2.b(columnUpdater, columnLocals, nodeFactory.e())
        val columnSetHash = nodeFactory.b()
        if (columnUpdater.g() || columnUpdater.D() != columnHash) {
            columnUpdater.v(columnHash)
            columnUpdater.s(columnHash, columnSetHash)
        }
        t2_2.b(columnUpdater, columnModifier, nodeFactory.d())
        val labelColor = theme.a(composer1, themeChanged).E()
        val valueColor = theme.a(composer1, themeChanged).D()
        // All four CountState values get a background. Only FUTURE uses the D() text color; every
        // other state uses t().
        val countBackground = when (countState) {
            CountState.UNKNOWN -> ThemeColors.unknownCountBackground()
            CountState.FUTURE -> ThemeColors.futureCountBackground()
            CountState.DONE -> ThemeColors.doneCountBackground()
            CountState.LATE -> ThemeColors.lateCountBackground()
        }
        val countTextColor: Long
        when (countState) {
            CountState.FUTURE -> {
                composer1.V(-1019932375)
                countTextColor = theme.a(composer1, themeChanged).D()
                composer1.P()
            }

            else -> {
                composer1.V(-1019930448)
                countTextColor = theme.a(composer1, themeChanged).t()
                composer1.P()
            }
        }

        // Date row
        val rowModifier = z_2.f(modifierCompanion, 0f, 1, null)
        val rowAlignment = alignment.i()
        val rowPolicy = v0_2.b(arrangement.f(), rowAlignment, composer1, 54)
        val rowHash = Z0.i_2.b(composer1, 0).hashCode()
        val rowLocals = composer1.t()
        val rowMaterialized = androidx.compose.ui.c_2.e(composer1, rowModifier)
        val rowConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(rowConstructor)
        } else {
            composer1.u()
        }
        val rowUpdater = t2_2.a(composer1)
        t2_2.b(rowUpdater, rowPolicy, nodeFactory.c())
        t2_2.b(rowUpdater, rowLocals, nodeFactory.e())
        val rowSetHash = nodeFactory.b()
        if (rowUpdater.g() || rowUpdater.D() != rowHash) {
            rowUpdater.v(rowHash)
            rowUpdater.s(rowHash, rowSetHash)
        }
        t2_2.b(rowUpdater, rowMaterialized, nodeFactory.d())
        val rowScope = A0_2.a
        // dirty shr 3 and 0xe moves dateViewType from bits 4-6 to bits 1-3, and dirty shr 6 and
        // 0x70 moves isSelected from bits 10-12 to bits 4-6. The day, month and year slots stay 0,
        // so DateView checks them.
        DateView(dateViewType, isSelected, day, month, year, composer1, dirty shr 3 and 0xe or (dirty shr 6 and 0x70))
        val spacing = 8f

        // Content row
        val contentRowModifier = u_2.n(modifierCompanion, i_2.l(spacing))
        val contentRowAlignment = alignment.i()
        val contentRowPolicy = v0_2.b(arrangement.g(), contentRowAlignment, composer1, 48)
        val contentRowHash = Z0.i_2.b(composer1, 0).hashCode()
        val contentRowLocals = composer1.t()
        val contentRowMaterialized = androidx.compose.ui.c_2.e(composer1, contentRowModifier)
        val contentRowConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(contentRowConstructor)
        } else {
            composer1.u()
        }
        val contentRowUpdater = t2_2.a(composer1)
        t2_2.b(contentRowUpdater, contentRowPolicy, nodeFactory.c())
        t2_2.b(contentRowUpdater, contentRowLocals, nodeFactory.e())
        val contentRowSetHash = nodeFactory.b()
        if (contentRowUpdater.g() || contentRowUpdater.D() != contentRowHash) {
            contentRowUpdater.v(contentRowHash)
            contentRowUpdater.s(contentRowHash, contentRowSetHash)
        }
        t2_2.b(contentRowUpdater, contentRowMaterialized, nodeFactory.d())

        // Text column
        val textColumnModifier = u_2.r(
            y0_2.a(rowScope, modifierCompanion, 1.0f, false, 2, null),
            i_2.l(spacing), 0f, 0f, 0f, 14, null
        )
        val textColumnPolicy = n_2.a(arrangement.h(), alignment.k(), composer1, 0)
        val textColumnHash = Z0.i_2.b(composer1, 0).hashCode()
        val textColumnLocals = composer1.t()
        val textColumnMaterialized = androidx.compose.ui.c_2.e(composer1, textColumnModifier)
        val textColumnConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(textColumnConstructor)
        } else {
            composer1.u()
        }
        val textColumnUpdater = t2_2.a(composer1)
        t2_2.b(textColumnUpdater, textColumnPolicy, nodeFactory.c())
        t2_2.b(textColumnUpdater, textColumnLocals, nodeFactory.e())
        val textColumnSetHash = nodeFactory.b()
        if (textColumnUpdater.g() || textColumnUpdater.D() != textColumnHash) {
            textColumnUpdater.v(textColumnHash)
            textColumnUpdater.s(textColumnHash, textColumnSetHash)
        }
        t2_2.b(textColumnUpdater, textColumnMaterialized, nodeFactory.d())

        // Trial row
        val trialRowAlignment = alignment.i()
        val trialRowPolicy = v0_2.b(arrangement.g(), trialRowAlignment, composer1, 48)
        val trialRowHash = Z0.i_2.b(composer1, 0).hashCode()
        val trialRowLocals = composer1.t()
        val trialRowMaterialized = androidx.compose.ui.c_2.e(composer1, modifierCompanion)
        val trialRowConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(trialRowConstructor)
        } else {
            composer1.u()
        }
        val trialRowUpdater = t2_2.a(composer1)
        t2_2.b(trialRowUpdater, trialRowPolicy, nodeFactory.c())
        t2_2.b(trialRowUpdater, trialRowLocals, nodeFactory.e())
        val trialRowSetHash = nodeFactory.b()
        if (trialRowUpdater.g() || trialRowUpdater.D() != trialRowHash) {
            trialRowUpdater.v(trialRowHash)
            trialRowUpdater.s(trialRowHash, trialRowSetHash)
        }
        t2_2.b(trialRowUpdater, trialRowMaterialized, nodeFactory.d())
        a1_2.b(
            P1.g_2.a(2131821445, composer1, 6), null, labelColor, theme.c(composer1, themeChanged).b().l(), null,
            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer1, 0, 0, 131058
        )
        val smallSpacing = 4f
        B0_2.a(z_2.t(modifierCompanion, i_2.l(smallSpacing)), composer1, 6)
        val bodyFontSize = theme.c(composer1, themeChanged).b().l()
        val overflow = f2.w_2.a
        // dirty shr 18 and 0xe hands trialName's slot (bits 19-21) to the text's first slot.
        a1_2.b(
            trialName, null, valueColor, bodyFontSize, null, null, null, 0L, null, null, 0L, overflow.b(), false, 1,
            0, null, null, composer1, dirty shr 18 and 0xe, 3120, 120818
        )
        // Pairs with the I() of the trial row.
        composer1.x()

        // Visit row
        val visitRowAlignment = alignment.i()
        val visitRowPolicy = v0_2.b(arrangement.g(), visitRowAlignment, composer1, 48)
        val visitRowHash = Z0.i_2.b(composer1, 0).hashCode()
        val visitRowLocals = composer1.t()
        val visitRowMaterialized = androidx.compose.ui.c_2.e(composer1, modifierCompanion)
        val visitRowConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(visitRowConstructor)
        } else {
            composer1.u()
        }
        val visitRowUpdater = t2_2.a(composer1)
        t2_2.b(visitRowUpdater, visitRowPolicy, nodeFactory.c())
        t2_2.b(visitRowUpdater, visitRowLocals, nodeFactory.e())
        val visitRowSetHash = nodeFactory.b()
        if (visitRowUpdater.g() || visitRowUpdater.D() != visitRowHash) {
            visitRowUpdater.v(visitRowHash)
            visitRowUpdater.s(visitRowHash, visitRowSetHash)
        }
        t2_2.b(visitRowUpdater, visitRowMaterialized, nodeFactory.d())
        a1_2.b(
            P1.g_2.a(2131821493, composer1, 6), null, labelColor, theme.c(composer1, themeChanged).b().l(), null,
            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer1, 0, 0, 131058
        )
        B0_2.a(z_2.t(modifierCompanion, i_2.l(smallSpacing)), composer1, 6)
        // dirty shr 15 and 0xe hands visitName's slot (bits 16-18) to the text's first slot.
        a1_2.b(
            visitName, null, valueColor, theme.c(composer1, themeChanged).b().l(), null, null, null, 0L, null, null,
            0L, overflow.b(), false, 1, 0, null, null, composer1, dirty shr 15 and 0xe, 3120, 120818
        )
        // Pairs with the I() of the visit row.
        composer1.x()

        // Sites row
        val sitesRowAlignment = alignment.i()
        val sitesRowPolicy = v0_2.b(arrangement.g(), sitesRowAlignment, composer1, 48)
        val sitesRowHash = Z0.i_2.b(composer1, 0).hashCode()
        val sitesRowLocals = composer1.t()
        val sitesRowMaterialized = androidx.compose.ui.c_2.e(composer1, modifierCompanion)
        val sitesRowConstructor = nodeFactory.a()
        if (!Objects.nonNull(composer1.k())) {
            Z0.i_2.d()
        }
        composer1.I()
        if (composer1.g()) {
            composer1.e(sitesRowConstructor)
        } else {
            composer1.u()
        }
        val sitesRowUpdater = t2_2.a(composer1)
        t2_2.b(sitesRowUpdater, sitesRowPolicy, nodeFactory.c())
        t2_2.b(sitesRowUpdater, sitesRowLocals, nodeFactory.e())
        val sitesRowSetHash = nodeFactory.b()
        if (sitesRowUpdater.g() || sitesRowUpdater.D() != sitesRowHash) {
            sitesRowUpdater.v(sitesRowHash)
            sitesRowUpdater.s(sitesRowHash, sitesRowSetHash)
        }
        t2_2.b(sitesRowUpdater, sitesRowMaterialized, nodeFactory.d())
        val sitesLabel: String
        // 0 and 1 each use a fixed string. Any other count, negatives included, uses the formatted
        // string with the number.
        if (siteCount != 0) {
            if (siteCount != 1) {
                composer1.V(883179259)
                sitesLabel = P1.g_2.b(2131821353, arrayOf<Any>(siteCount), composer1, 6)
                composer1.P()
            } else {
                composer1.V(883176402)
                sitesLabel = P1.g_2.a(2131821354, composer1, 6)
                composer1.P()
            }
        } else {
            composer1.V(883173991)
            sitesLabel = P1.g_2.a(2131821171, composer1, 6)
            composer1.P()
        }
        a1_2.b(
            sitesLabel, null, labelColor, theme.c(composer1, themeChanged).b().l(), null, null, null, 0L, null, null,
            0L, 0, false, 0, 0, null, null, composer1, 0, 0, 131058
        )
        B0_2.a(z_2.t(modifierCompanion, i_2.l(smallSpacing)), composer1, 6)
        // dirty shr 24 and 0xe hands siteNames' slot (bits 25-27) to the text's first slot.
        a1_2.b(
            siteNames, null, valueColor, theme.c(composer1, themeChanged).b().l(), null, null, null, 0L, null, null,
            0L, overflow.b(), false, 1, 0, null, null, composer1, dirty shr 24 and 0xe, 3120, 120818
        )
        // These two x() calls pair with the I() of the sites row and of the text column.
        composer1.x()
        composer1.x()

        // Measurement count: progress while loading, the value once loaded
        if (measurementCount.isLoading()) {
            composer1.V(-1707690798)
            r0_2.a(
                androidx.compose.foundation.b_2.b(
                    e_2.a(modifierCompanion, C0.i_2.c(i_2.l(smallSpacing))),
                    countBackground,
                    null,
                    2,
                    null
                ),
                0L, 0f, 0L, 0, composer1, 0, 30
            )
            composer1.P()
        } else {
            if (measurementCount.isSuccess()) {
                composer1.V(-1707360896)
                // getData() must hold a String or null here; any other type throws
                // ClassCastException. Null is shown as empty text.
                val count = measurementCount.getData() as String?
                a1_2.b(
                    count ?: "",
                    z_2.v(
                        androidx.compose.foundation.b_2.b(
                            e_2.a(modifierCompanion, C0.i_2.c(i_2.l(smallSpacing))),
                            countBackground,
                            null,
                            2,
                            null
                        ),
                        i_2.l(48f),
                        0f,
                        2,
                        null
                    ),
                    countTextColor,
                    theme.c(composer1, themeChanged).a().l(), null, theme.c(composer1, themeChanged).n().o(), null,
                    0L, null, f2.j_2.h(f2.j_2.b.a()), 0L, 0, false, 0, 0, null, null, composer1, 0, 0, 130512
                )
            } else {
                // When neither loading nor success, nothing is drawn where the count would be.
                composer1.V(-1717040150)
            }
            composer1.P()
        }

        // Options menu button with its dropdown
        if (showMenu) {
            composer1.V(-1706558740)
            val menuBoxModifier = u_2.n(modifierCompanion, i_2.l(12f))
            val menuBoxPolicy = androidx.compose.foundation.layout.e_2.i(alignment.o(), false)
            val menuBoxHash = Z0.i_2.b(composer1, 0).hashCode()
            val menuBoxLocals = composer1.t()
            val menuBoxMaterialized = androidx.compose.ui.c_2.e(composer1, menuBoxModifier)
            val menuBoxConstructor = nodeFactory.a()
            if (!Objects.nonNull(composer1.k())) {
                Z0.i_2.d()
            }
            composer1.I()
            if (composer1.g()) {
                composer1.e(menuBoxConstructor)
            } else {
                composer1.u()
            }
            val menuBoxUpdater = t2_2.a(composer1)
            t2_2.b(menuBoxUpdater, menuBoxPolicy, nodeFactory.c())
            t2_2.b(menuBoxUpdater, menuBoxLocals, nodeFactory.e())
            val menuBoxSetHash = nodeFactory.b()
            if (menuBoxUpdater.g() || menuBoxUpdater.D() != menuBoxHash) {
                menuBoxUpdater.v(menuBoxHash)
                menuBoxUpdater.s(menuBoxHash, menuBoxSetHash)
            }
            t2_2.b(menuBoxUpdater, menuBoxMaterialized, nodeFactory.d())
            // Selected and enabled uses selectedAccent, and selected but disabled uses theme V().
            // Unselected rows use k0_2.b.f().
            val buttonBackground: Long
            if (isSelected) {
                composer1.V(-1079042585)
                if (isMenuEnabled) {
                    composer1.V(380835804)
                    composer1.P()
                    buttonBackground = ThemeColors.selectedAccent()
                } else {
                    composer1.V(380837706)
                    buttonBackground = theme.a(composer1, themeChanged).V()
                    composer1.P()
                }
                composer1.P()
            } else {
                composer1.V(-1078885167)
                composer1.P()
                buttonBackground = k0_2.b.f()
            }
            val iconTint: Long
            if (isSelected) {
                composer1.V(-1078736584)
                iconTint = theme.a(composer1, themeChanged).t()
                composer1.P()
            } else {
                composer1.V(-1078625697)
                iconTint = theme.a(composer1, themeChanged).D()
                composer1.P()
            }
            val buttonModifier = z_2.p(
                androidx.compose.foundation.b_2.b(
                    e_2.a(modifierCompanion, C0.i_2.c(i_2.l(smallSpacing))),
                    buttonBackground,
                    null,
                    2,
                    null
                ),
                i_2.l(24f)
            )
            // The lambda captures isSelected and onSelectedClickValue. It is rebuilt when
            // onSelectedClick's slot in dirty1 (bits 16-18) or isSelected's slot in dirty (bits
            // 10-12) holds 4.
            val buttonClickChanged = ((dirty1 and 0x70000) == 131072) or ((dirty and 0x1c00) == 2048)
            var rememberedButtonClick = composer1.D()
            if (buttonClickChanged || rememberedButtonClick === composerCompanion.a()) {
                val capturedSelectedClick = onSelectedClickValue
                // Selected rows run onSelectedClick, and only unselected rows open the dropdown.
                // This button is the only place menuExpanded is set to true.
                rememberedButtonClick = { invokeOrToggle(isSelected, capturedSelectedClick, menuExpanded) }
                composer1.v(rememberedButtonClick)
            }
            val buttonClick = rememberedButtonClick as () -> Unit
            val buttonIcon = p_2.d(
                -104570077,
                true,
                { iconComposer: o_2, iconChanged: Int -> drawCheckIcon(isSelected, iconTint, iconComposer, iconChanged) },
                composer1,
                54
            )
            // dirty1 and 0x380 forwards isMenuEnabled's slot unchanged, because enabled is also
            // the third argument here.
            c0_2.a(buttonClick, buttonModifier, isMenuEnabled, null, null, buttonIcon, composer1, dirty1 and 0x380 or 0x30000, 24)
            val expanded = isMenuExpanded(menuExpanded)
            var rememberedDismiss = composer1.D()
            // Built once, since it only touches menuExpanded, which is itself stored once.
            if (rememberedDismiss === composerCompanion.a()) {
                rememberedDismiss = { hideDropdown(menuExpanded) }
                composer1.v(rememberedDismiss)
            }
            VisitDropdown(
                expanded,
                rememberedDismiss as () -> Unit,
                visitOptions,
                onOptionSelectedValue,
                composer1,
                dirty1 shr 3 and 0x380 or 0x30 or (dirty1 shr 9 and 0x1c00)
            )
            // Pairs with the I() of the menu box.
            composer1.x()
        } else {
            composer1.V(-1717040150)
        }
        composer1.P()
        // These two x() calls pair with the I() of the content row and of the date row.
        composer1.x()
        composer1.x()
        // Always drawn after the content row. A second one follows the banner only when dueDate is
        // set.
        W0.X_2.a(u_2.p(modifierCompanion, i_2.l(spacing), 0f, 2, null), 0f, 0L, composer1, 6, 6)
        if (dueDate != null) {
            composer1.V(-1545639293)
            // dueDate is epoch milliseconds for java.util.Date. For example, 3 March in an English
            // locale formats as "03 Mar" and, after uppercasing, appears as "03 MAR".
            val formattedDate = format.format(Date(dueDate))
            // Locale.ROOT keeps the uppercasing independent of the device language's case rules.
            val banner = P1.g_2.b(2131820724, arrayOf<Any>(formattedDate), composer1, 6).uppercase(Locale.ROOT)
            a1_2.b(
                banner,
                u_2.n(
                    androidx.compose.foundation.b_2.b(
                        z_2.f(modifierCompanion, 0f, 1, null),
                        ThemeColors.dueDateBackground(),
                        null,
                        2,
                        null
                    ),
                    i_2.l(smallSpacing)
                ),
                theme.a(composer1, themeChanged).z(), 0L, null, theme.c(composer1, themeChanged).n().o(), null, 0L,
                null, f2.j_2.h(f2.j_2.b.a()), 0L, 0, false, 0, 0, null, null, composer1, 0, 0, 130520
            )
            W0.X_2.a(u_2.p(modifierCompanion, i_2.l(spacing), 0f, 2, null), 0f, 0L, composer1, 6, 6)
        } else {
            composer1.V(-1558589822)
        }
        composer1.P()
        // Pairs with the I() of the main column, so the banner lies inside it.
        composer1.x()
        // Translucent overlay over inactive items
        if (!isActive) {
            composer1.V(-1963936989)
            // Drawn last inside the outer box, after all content, so it lies on top of the row.
            androidx.compose.foundation.layout.e_2.b(
                androidx.compose.foundation.b_2.b(boxScope.a(modifierCompanion), l0_2.d(2147483648L), null, 2, null),
                composer1,
                0
            )
        } else {
            composer1.V(-1977576276)
        }
        composer1.P()
        // Pairs with the I() of the outer box, which also holds the overlay.
        composer1.x()
        if (y_2.L()) {
            y_2.T()
        }
    } else {
        // When the body does not run, the raw callbacks are kept. The restart lambda then passes
        // the same arguments and default bits back, and the defaults are resolved again on that
        // pass.
        composer1.L()
        onClickValue = onClick
        onSelectedClickValue = onSelectedClick
        onOptionSelectedValue = onOptionSelected
    }
    val endScope = composer1.l()
    if (endScope != null) {
        endScope.a { nextComposer: o_2, _: Int ->
            renderItem(
                isActive, dateViewType, dueDate, isSelected, date, visitName, trialName, siteCount, siteNames,
                countState, measurementCount, showMenu, isMenuEnabled, visitOptions, onClickValue,
                onSelectedClickValue, onOptionSelectedValue, changed, changed1, default, nextComposer
            )
        }
    }
}

private fun isMenuExpanded(state: I0_2): Boolean {
    return state.getValue_2() as Boolean
}

/**
 * The only writer of the menu state: true from the button, false from dismiss.
 */
private fun setMenuExpanded(state: I0_2, expanded: Boolean) {
    state.setValue(expanded)
}

private fun invokeItemClick(onClick: (() -> Unit)?) {
    if (onClick != null) {
        onClick.invoke()
    }
}

private fun inactiveModifier(modifier: Modifier): Modifier {
    return ModifierUtils.inactive(Modifier)
}
