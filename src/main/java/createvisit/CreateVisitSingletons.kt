/*
 * Supplies the create-visit screen's fixed text pieces as composable lambdas, plus a preview of
 * the whole form. Each `val` forwards to a private render function that shows one `Text` read from
 * a string resource. The `RowScope`-receiver lambdas match button content slots. Because they are
 * `val`s of an `object`, each lambda is built once and the same reference is passed on every
 * recomposition. `lambdaCreateVisitForm` instead draws `CreateVisitScreen` with fixed sample
 * arguments.
 */
package createvisit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.datetime.LocalDate
import app.trial4.CountState
import app.trial4.IdValuePair
import app.chart.DataState
import com.belvania.fieldtrials.R

// Composable lambdas shared by the create-visit screen and its preview.
internal object CreateVisitSingletons {
    val lambdaSiteLabel: @Composable () -> Unit = {
        renderSiteLabel()
    }

    val lambdaHintText: @Composable () -> Unit = {
        renderHintText()
    }

    val lambdaLabelText: @Composable () -> Unit = {
        renderLabelText()
    }

    /**
     * The `RowScope` receiver lets this fit a slot typed `RowScope.() -> Unit`, such as a
     * Material3 button's content. The body never uses the receiver, so it adds nothing to the
     * layout.
     */
    val lambdaTextButtonTertiary: @Composable RowScope.() -> Unit = {
        renderTertiaryTextButton()
    }

    val lambdaTextButtonSecondary: @Composable RowScope.() -> Unit = {
        renderSecondaryTextButton()
    }

    val lambdaTextButtonCancel: @Composable RowScope.() -> Unit = {
        renderCancelTextButton()
    }

    val lambdaButtonSubmit: @Composable RowScope.() -> Unit = {
        renderSubmitButton()
    }

    val lambdaButtonRetry: @Composable RowScope.() -> Unit = {
        renderRetryButton()
    }

    val lambdaTextButtonPrimary: @Composable RowScope.() -> Unit = {
        renderPrimaryTextButton()
    }

    /**
     * Unlike the button lambdas, this one has no receiver, so it can be hosted anywhere a plain
     * composable is accepted.
     */
    val lambdaCreateVisitForm: @Composable () -> Unit = {
        renderCreateVisitForm()
    }

    val lambdaTextButtonDate: @Composable RowScope.() -> Unit = {
        renderTextButtonDate()
    }

    @Composable
    private fun renderTextButtonDate() {
        Text(
            text = stringResource(R.string.create_visit_change_date),
        )
    }

    @Composable
    private fun renderLabelText() {
        Text(
            text = stringResource(R.string.create_visit_date_label),
        )
    }

    @Composable
    private fun renderHintText() {
        Text(
            text = stringResource(R.string.create_visit_date_hint),
        )
    }

    @Composable
    private fun renderSiteLabel() {
        Text(
            text = stringResource(R.string.create_visit_site_label),
        )
    }

    // Preview content with fixed sample data and no-op callbacks.
    @Composable
    private fun renderCreateVisitForm() {
        // Arguments are positional, so their order must track `CreateVisitScreen`'s parameter
        // list. Many slots share a type, such as the two `LocalDate`s and the `{}` callbacks, so a
        // reorder there would still compile but silently swap meanings. The selected id `"1"`
        // matches the first pair, so the sample starts with "Site Zulu" chosen.
        CreateVisitScreen(
            "Add Harvest visit",
            LocalDate(2025, 10, 1),
            "Harvest",
            "2024 Potato Variablity Trial",
            listOf(IdValuePair("1", "Site Zulu"), IdValuePair("2", "Site Alpha")),
            CountState.LATE,
            DataState.DataStateSuccess("25/550"),
            LocalDate(2025, 10, 1),
            "1",
            true,
            {},
            {},
            {},
            {},
            {},
            false,
            null,
            {},
            {},
            true,
            {},
            true
        )
    }

    @Composable
    private fun renderTertiaryTextButton() {
        Text(
            text = stringResource(R.string.create_visit_today),
        )
    }

    @Composable
    private fun renderSecondaryTextButton() {
        Text(
            text = stringResource(R.string.create_visit_discard),
        )
    }

    @Composable
    private fun renderCancelTextButton() {
        Text(
            text = stringResource(R.string.create_visit_cancel),
        )
    }

    @Composable
    private fun renderSubmitButton() {
        Text(
            text = stringResource(R.string.create_site),
        )
    }

    @Composable
    private fun renderRetryButton() {
        Text(
            text = stringResource(R.string.create_site),
        )
    }

    @Composable
    private fun renderPrimaryTextButton() {
        // Only this label sets a colour. The other `Text` calls leave `color` unset and fall back
        // to the surrounding content colour.
        Text(
            text = stringResource(R.string.dialog_ok_button),
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
