/*
 * Builds six fixed colour schemes from ThemeColors getters and exposes EvriVelTheme, a composable
 * that picks one of them by a boolean. Data runs one way: ThemeColors getter results go into A_2.j
 * (the three light variants) or A_2.e (the three dark variants), each result is held in a private
 * top-level val, and EvriVelTheme hands the chosen val, LoginSessionInfo as typography and the
 * caller's content to i0_2.a. The six vals are the file's only shared state. They are top-level
 * properties, so Kotlin builds them once, in declaration order, the first time the file's members
 * are touched. No recomposition rebuilds them.
 */
package ui.theme

import W0.A_2
import W0.i0_2
import androidx.compose.runtime.Composable

/**
 * Chosen when darkTheme is false, which is also the default. Every argument follows the pattern
 * ThemeColors.<slot>Light(), and the 35 named slots here match, in the same order, the slots of
 * the five schemes below. A new colour slot therefore needs a matching ThemeColors getter for each
 * of the six suffixes. The getters run once, during the file's static initialization, so a getter
 * whose result would change later is not read again.
 */
private val lightColorScheme = A_2.j(
    primary = ThemeColors.primaryLight(),
    onPrimary = ThemeColors.onPrimaryLight(),
    primaryContainer = ThemeColors.primaryContainerLight(),
    onPrimaryContainer = ThemeColors.onPrimaryContainerLight(),
    inversePrimary = ThemeColors.inversePrimaryLight(),
    secondary = ThemeColors.secondaryLight(),
    onSecondary = ThemeColors.onSecondaryLight(),
    secondaryContainer = ThemeColors.secondaryContainerLight(),
    onSecondaryContainer = ThemeColors.onSecondaryContainerLight(),
    tertiary = ThemeColors.tertiaryLight(),
    onTertiary = ThemeColors.onTertiaryLight(),
    tertiaryContainer = ThemeColors.tertiaryContainerLight(),
    onTertiaryContainer = ThemeColors.onTertiaryContainerLight(),
    background = ThemeColors.backgroundLight(),
    onBackground = ThemeColors.onBackgroundLight(),
    surface = ThemeColors.surfaceLight(),
    onSurface = ThemeColors.onSurfaceLight(),
    surfaceVariant = ThemeColors.surfaceVariantLight(),
    onSurfaceVariant = ThemeColors.onSurfaceVariantLight(),
    inverseSurface = ThemeColors.inverseSurfaceLight(),
    inverseOnSurface = ThemeColors.inverseOnSurfaceLight(),
    error = ThemeColors.errorLight(),
    onError = ThemeColors.onErrorLight(),
    errorContainer = ThemeColors.errorContainerLight(),
    onErrorContainer = ThemeColors.onErrorContainerLight(),
    outline = ThemeColors.outlineLight(),
    outlineVariant = ThemeColors.outlineVariantLight(),
    scrim = ThemeColors.scrimLight(),
    surfaceBright = ThemeColors.surfaceBrightLight(),
    surfaceDim = ThemeColors.surfaceDimLight(),
    surfaceContainer = ThemeColors.surfaceContainerLight(),
    surfaceContainerHigh = ThemeColors.surfaceContainerHighLight(),
    surfaceContainerHighest = ThemeColors.surfaceContainerHighestLight(),
    surfaceContainerLow = ThemeColors.surfaceContainerLowLight(),
    surfaceContainerLowest = ThemeColors.surfaceContainerLowestLight(),
)

/**
 * Chosen when darkTheme is true. It fills the same 35 slots with the Dark-suffixed getters, but
 * passes them to A_2.e rather than A_2.j. That builder split follows light versus dark, not
 * contrast level, so a new dark variant belongs with A_2.e.
 */
private val darkColorScheme = A_2.e(
    primary = ThemeColors.primaryDark(),
    onPrimary = ThemeColors.onPrimaryDark(),
    primaryContainer = ThemeColors.primaryContainerDark(),
    onPrimaryContainer = ThemeColors.onPrimaryContainerDark(),
    inversePrimary = ThemeColors.inversePrimaryDark(),
    secondary = ThemeColors.secondaryDark(),
    onSecondary = ThemeColors.onSecondaryDark(),
    secondaryContainer = ThemeColors.secondaryContainerDark(),
    onSecondaryContainer = ThemeColors.onSecondaryContainerDark(),
    tertiary = ThemeColors.tertiaryDark(),
    onTertiary = ThemeColors.onTertiaryDark(),
    tertiaryContainer = ThemeColors.tertiaryContainerDark(),
    onTertiaryContainer = ThemeColors.onTertiaryContainerDark(),
    background = ThemeColors.backgroundDark(),
    onBackground = ThemeColors.onBackgroundDark(),
    surface = ThemeColors.surfaceDark(),
    onSurface = ThemeColors.onSurfaceDark(),
    surfaceVariant = ThemeColors.surfaceVariantDark(),
    onSurfaceVariant = ThemeColors.onSurfaceVariantDark(),
    inverseSurface = ThemeColors.inverseSurfaceDark(),
    inverseOnSurface = ThemeColors.inverseOnSurfaceDark(),
    error = ThemeColors.errorDark(),
    onError = ThemeColors.onErrorDark(),
    errorContainer = ThemeColors.errorContainerDark(),
    onErrorContainer = ThemeColors.onErrorContainerDark(),
    outline = ThemeColors.outlineDark(),
    outlineVariant = ThemeColors.outlineVariantDark(),
    scrim = ThemeColors.scrimDark(),
    surfaceBright = ThemeColors.surfaceBrightDark(),
    surfaceDim = ThemeColors.surfaceDimDark(),
    surfaceContainer = ThemeColors.surfaceContainerDark(),
    surfaceContainerHigh = ThemeColors.surfaceContainerHighDark(),
    surfaceContainerHighest = ThemeColors.surfaceContainerHighestDark(),
    surfaceContainerLow = ThemeColors.surfaceContainerLowDark(),
    surfaceContainerLowest = ThemeColors.surfaceContainerLowestDark(),
)

/**
 * Fills the same slots from the LightMediumContrast getters and, like the other light variants,
 * goes through A_2.j. It is initialized together with the other five vals on first access to the
 * file. If a getter here throws, initializing the whole file fails, and that failure also blocks
 * EvriVelTheme even though EvriVelTheme only reads the plain light and dark vals.
 */
private val lightMediumContrastColorScheme = A_2.j(
    primary = ThemeColors.primaryLightMediumContrast(),
    onPrimary = ThemeColors.onPrimaryLightMediumContrast(),
    primaryContainer = ThemeColors.primaryContainerLightMediumContrast(),
    onPrimaryContainer = ThemeColors.onPrimaryContainerLightMediumContrast(),
    inversePrimary = ThemeColors.inversePrimaryLightMediumContrast(),
    secondary = ThemeColors.secondaryLightMediumContrast(),
    onSecondary = ThemeColors.onSecondaryLightMediumContrast(),
    secondaryContainer = ThemeColors.secondaryContainerLightMediumContrast(),
    onSecondaryContainer = ThemeColors.onSecondaryContainerLightMediumContrast(),
    tertiary = ThemeColors.tertiaryLightMediumContrast(),
    onTertiary = ThemeColors.onTertiaryLightMediumContrast(),
    tertiaryContainer = ThemeColors.tertiaryContainerLightMediumContrast(),
    onTertiaryContainer = ThemeColors.onTertiaryContainerLightMediumContrast(),
    background = ThemeColors.backgroundLightMediumContrast(),
    onBackground = ThemeColors.onBackgroundLightMediumContrast(),
    surface = ThemeColors.surfaceLightMediumContrast(),
    onSurface = ThemeColors.onSurfaceLightMediumContrast(),
    surfaceVariant = ThemeColors.surfaceVariantLightMediumContrast(),
    onSurfaceVariant = ThemeColors.onSurfaceVariantLightMediumContrast(),
    inverseSurface = ThemeColors.inverseSurfaceLightMediumContrast(),
    inverseOnSurface = ThemeColors.inverseOnSurfaceLightMediumContrast(),
    error = ThemeColors.errorLightMediumContrast(),
    onError = ThemeColors.onErrorLightMediumContrast(),
    errorContainer = ThemeColors.errorContainerLightMediumContrast(),
    onErrorContainer = ThemeColors.onErrorContainerLightMediumContrast(),
    outline = ThemeColors.outlineLightMediumContrast(),
    outlineVariant = ThemeColors.outlineVariantLightMediumContrast(),
    scrim = ThemeColors.scrimLightMediumContrast(),
    surfaceBright = ThemeColors.surfaceBrightLightMediumContrast(),
    surfaceDim = ThemeColors.surfaceDimLightMediumContrast(),
    surfaceContainer = ThemeColors.surfaceContainerLightMediumContrast(),
    surfaceContainerHigh = ThemeColors.surfaceContainerHighLightMediumContrast(),
    surfaceContainerHighest = ThemeColors.surfaceContainerHighestLightMediumContrast(),
    surfaceContainerLow = ThemeColors.surfaceContainerLowLightMediumContrast(),
    surfaceContainerLowest = ThemeColors.surfaceContainerLowestLightMediumContrast(),
)

/**
 * Same slot list fed from the LightHighContrast getters through A_2.j. The plain, medium and high
 * light schemes differ only in the suffix of each ThemeColors call, so a slot renamed in one must
 * be renamed in all three.
 */
private val lightHighContrastColorScheme = A_2.j(
    primary = ThemeColors.primaryLightHighContrast(),
    onPrimary = ThemeColors.onPrimaryLightHighContrast(),
    primaryContainer = ThemeColors.primaryContainerLightHighContrast(),
    onPrimaryContainer = ThemeColors.onPrimaryContainerLightHighContrast(),
    inversePrimary = ThemeColors.inversePrimaryLightHighContrast(),
    secondary = ThemeColors.secondaryLightHighContrast(),
    onSecondary = ThemeColors.onSecondaryLightHighContrast(),
    secondaryContainer = ThemeColors.secondaryContainerLightHighContrast(),
    onSecondaryContainer = ThemeColors.onSecondaryContainerLightHighContrast(),
    tertiary = ThemeColors.tertiaryLightHighContrast(),
    onTertiary = ThemeColors.onTertiaryLightHighContrast(),
    tertiaryContainer = ThemeColors.tertiaryContainerLightHighContrast(),
    onTertiaryContainer = ThemeColors.onTertiaryContainerLightHighContrast(),
    background = ThemeColors.backgroundLightHighContrast(),
    onBackground = ThemeColors.onBackgroundLightHighContrast(),
    surface = ThemeColors.surfaceLightHighContrast(),
    onSurface = ThemeColors.onSurfaceLightHighContrast(),
    surfaceVariant = ThemeColors.surfaceVariantLightHighContrast(),
    onSurfaceVariant = ThemeColors.onSurfaceVariantLightHighContrast(),
    inverseSurface = ThemeColors.inverseSurfaceLightHighContrast(),
    inverseOnSurface = ThemeColors.inverseOnSurfaceLightHighContrast(),
    error = ThemeColors.errorLightHighContrast(),
    onError = ThemeColors.onErrorLightHighContrast(),
    errorContainer = ThemeColors.errorContainerLightHighContrast(),
    onErrorContainer = ThemeColors.onErrorContainerLightHighContrast(),
    outline = ThemeColors.outlineLightHighContrast(),
    outlineVariant = ThemeColors.outlineVariantLightHighContrast(),
    scrim = ThemeColors.scrimLightHighContrast(),
    surfaceBright = ThemeColors.surfaceBrightLightHighContrast(),
    surfaceDim = ThemeColors.surfaceDimLightHighContrast(),
    surfaceContainer = ThemeColors.surfaceContainerLightHighContrast(),
    surfaceContainerHigh = ThemeColors.surfaceContainerHighLightHighContrast(),
    surfaceContainerHighest = ThemeColors.surfaceContainerHighestLightHighContrast(),
    surfaceContainerLow = ThemeColors.surfaceContainerLowLightHighContrast(),
    surfaceContainerLowest = ThemeColors.surfaceContainerLowestLightHighContrast(),
)

/**
 * Dark counterpart of the medium-contrast light scheme. It uses the DarkMediumContrast getters and
 * A_2.e, matching darkColorScheme's builder.
 */
private val darkMediumContrastColorScheme = A_2.e(
    primary = ThemeColors.primaryDarkMediumContrast(),
    onPrimary = ThemeColors.onPrimaryDarkMediumContrast(),
    primaryContainer = ThemeColors.primaryContainerDarkMediumContrast(),
    onPrimaryContainer = ThemeColors.onPrimaryContainerDarkMediumContrast(),
    inversePrimary = ThemeColors.inversePrimaryDarkMediumContrast(),
    secondary = ThemeColors.secondaryDarkMediumContrast(),
    onSecondary = ThemeColors.onSecondaryDarkMediumContrast(),
    secondaryContainer = ThemeColors.secondaryContainerDarkMediumContrast(),
    onSecondaryContainer = ThemeColors.onSecondaryContainerDarkMediumContrast(),
    tertiary = ThemeColors.tertiaryDarkMediumContrast(),
    onTertiary = ThemeColors.onTertiaryDarkMediumContrast(),
    tertiaryContainer = ThemeColors.tertiaryContainerDarkMediumContrast(),
    onTertiaryContainer = ThemeColors.onTertiaryContainerDarkMediumContrast(),
    background = ThemeColors.backgroundDarkMediumContrast(),
    onBackground = ThemeColors.onBackgroundDarkMediumContrast(),
    surface = ThemeColors.surfaceDarkMediumContrast(),
    onSurface = ThemeColors.onSurfaceDarkMediumContrast(),
    surfaceVariant = ThemeColors.surfaceVariantDarkMediumContrast(),
    onSurfaceVariant = ThemeColors.onSurfaceVariantDarkMediumContrast(),
    inverseSurface = ThemeColors.inverseSurfaceDarkMediumContrast(),
    inverseOnSurface = ThemeColors.inverseOnSurfaceDarkMediumContrast(),
    error = ThemeColors.errorDarkMediumContrast(),
    onError = ThemeColors.onErrorDarkMediumContrast(),
    errorContainer = ThemeColors.errorContainerDarkMediumContrast(),
    onErrorContainer = ThemeColors.onErrorContainerDarkMediumContrast(),
    outline = ThemeColors.outlineDarkMediumContrast(),
    outlineVariant = ThemeColors.outlineVariantDarkMediumContrast(),
    scrim = ThemeColors.scrimDarkMediumContrast(),
    surfaceBright = ThemeColors.surfaceBrightDarkMediumContrast(),
    surfaceDim = ThemeColors.surfaceDimDarkMediumContrast(),
    surfaceContainer = ThemeColors.surfaceContainerDarkMediumContrast(),
    surfaceContainerHigh = ThemeColors.surfaceContainerHighDarkMediumContrast(),
    surfaceContainerHighest = ThemeColors.surfaceContainerHighestDarkMediumContrast(),
    surfaceContainerLow = ThemeColors.surfaceContainerLowDarkMediumContrast(),
    surfaceContainerLowest = ThemeColors.surfaceContainerLowestDarkMediumContrast(),
)

/**
 * Last scheme in declaration order, so it is the last to be built during the file's
 * initialization. Its slots come from the DarkHighContrast getters through A_2.e.
 */
private val darkHighContrastColorScheme = A_2.e(
    primary = ThemeColors.primaryDarkHighContrast(),
    onPrimary = ThemeColors.onPrimaryDarkHighContrast(),
    primaryContainer = ThemeColors.primaryContainerDarkHighContrast(),
    onPrimaryContainer = ThemeColors.onPrimaryContainerDarkHighContrast(),
    inversePrimary = ThemeColors.inversePrimaryDarkHighContrast(),
    secondary = ThemeColors.secondaryDarkHighContrast(),
    onSecondary = ThemeColors.onSecondaryDarkHighContrast(),
    secondaryContainer = ThemeColors.secondaryContainerDarkHighContrast(),
    onSecondaryContainer = ThemeColors.onSecondaryContainerDarkHighContrast(),
    tertiary = ThemeColors.tertiaryDarkHighContrast(),
    onTertiary = ThemeColors.onTertiaryDarkHighContrast(),
    tertiaryContainer = ThemeColors.tertiaryContainerDarkHighContrast(),
    onTertiaryContainer = ThemeColors.onTertiaryContainerDarkHighContrast(),
    background = ThemeColors.backgroundDarkHighContrast(),
    onBackground = ThemeColors.onBackgroundDarkHighContrast(),
    surface = ThemeColors.surfaceDarkHighContrast(),
    onSurface = ThemeColors.onSurfaceDarkHighContrast(),
    surfaceVariant = ThemeColors.surfaceVariantDarkHighContrast(),
    onSurfaceVariant = ThemeColors.onSurfaceVariantDarkHighContrast(),
    inverseSurface = ThemeColors.inverseSurfaceDarkHighContrast(),
    inverseOnSurface = ThemeColors.inverseOnSurfaceDarkHighContrast(),
    error = ThemeColors.errorDarkHighContrast(),
    onError = ThemeColors.onErrorDarkHighContrast(),
    errorContainer = ThemeColors.errorContainerDarkHighContrast(),
    onErrorContainer = ThemeColors.onErrorContainerDarkHighContrast(),
    outline = ThemeColors.outlineDarkHighContrast(),
    outlineVariant = ThemeColors.outlineVariantDarkHighContrast(),
    scrim = ThemeColors.scrimDarkHighContrast(),
    surfaceBright = ThemeColors.surfaceBrightDarkHighContrast(),
    surfaceDim = ThemeColors.surfaceDimDarkHighContrast(),
    surfaceContainer = ThemeColors.surfaceContainerDarkHighContrast(),
    surfaceContainerHigh = ThemeColors.surfaceContainerHighDarkHighContrast(),
    surfaceContainerHighest = ThemeColors.surfaceContainerHighestDarkHighContrast(),
    surfaceContainerLow = ThemeColors.surfaceContainerLowDarkHighContrast(),
    surfaceContainerLowest = ThemeColors.surfaceContainerLowestDarkHighContrast(),
)

/**
 * Wraps caller content in one of two schemes. The choice rests entirely on the darkTheme flag the
 * caller passes. This code reads no system setting and takes no contrast parameter, so callers
 * that want dark mode must pass true themselves.
 */
@Composable
fun EvriVelTheme(
    darkTheme: Boolean = false, // Light theme by default
    content: @Composable () -> Unit
) {
    // Worked case: EvriVelTheme(darkTheme = true) { ... } selects darkColorScheme, while an
    // omitted or false flag selects lightColorScheme. Both are vals built ahead of time, so
    // toggling the flag between recompositions only swaps which prebuilt object is passed on;
    // nothing is recomputed from ThemeColors.
    val colorScheme = if (darkTheme) darkColorScheme else lightColorScheme

    // Forwards the selected scheme, LoginSessionInfo as typography, and content unchanged to
    // i0_2.a as named arguments. content is never invoked in this function, so whether and when it
    // runs is decided inside i0_2.a.
    i0_2.a(
        colorScheme = colorScheme,
        typography = LoginSessionInfo,
        content = content
    )
}
