/*
 * Draws a full-screen, swipeable gallery of choices under a branded theme. AppTheme maps app color
 * resources onto a Material 3 light scheme. ChoiceImageFullscreenView places a top bar with a back
 * button over a pager with one page per choice, a row of position dots and a Select button. One
 * pager state drives all three parts: the pager changes its current page, the dots highlight it,
 * and the button reports that page's stable id. Back and select are only forwarded to the caller's
 * callbacks.
 */
package views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.belvania.fieldtrials.R
import model.Choice

/**
 * Composable functions are named like types, which the naming lint would otherwise flag.
 */
@Suppress("FunctionName")
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only four color roles come from resources and the rest keep the light scheme defaults; the
    // top bar below reads primary and onPrimary from here.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.brand_primary),
            onPrimary = colorResource(R.color.surface_white),
            surface = colorResource(R.color.surface_white),
            onSurface = colorResource(R.color.on_surface_text),
        ),
        content = content,
    )
}

/**
 * @param choices List of choices with image URLs
 * @param initialChoice index of the initial choice
 * @param onChoiceSelected Is called with the stable id of the selected choice
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalGlideComposeApi::class)
@Composable
fun ChoiceImageFullscreenView(
    title: String,
    choices: List<Choice>,
    initialChoice: Int,
    onChoiceSelected: (String) -> Unit,
    onBackPressed: () -> Unit
) {
    // The count is a lambda so it tracks the current list; initialPage only applies when the state
    // is first remembered, so a later initialChoice does not move the pager.
    val pagerState = rememberPagerState(
        pageCount = { choices.count() },
        initialPage = initialChoice
    )

    AppTheme {
        // The scaffold's inner padding is applied to the column so the content starts below the
        // top bar.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(text = title)
                    }, navigationIcon = {
                        IconButton(onClick = onBackPressed) {
                            Icon(painter = painterResource(R.drawable.ic_arrow_back_24dp), contentDescription = "Back")
                        }
                    },
                    colors = TopAppBarColors(
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.onPrimary,
                        MaterialTheme.colorScheme.onPrimary,
                        MaterialTheme.colorScheme.onPrimary,
                    )
                )
            }
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Weight gives the pager all the height left after the dots and the button are
                // measured.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .weight(1f)
                ) { page ->

                    Column(
                        Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = choices[page].name,
                            modifier = Modifier
                                .padding(bottom = 8.dp)
                        )
                        // Fit scales the whole image into the space under the name without
                        // cropping, and the description serves as its accessibility label.
                        GlideImage(
                            model = choices[page].imageUrl,
                            contentDescription = choices[page].description,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Reading currentPage here makes the dots recompose as the user swipes.
                    repeat(choices.size) { page ->
                        val isActive = pagerState.currentPage == page
                        // Padding comes before background, so the painted circle is the size minus
                        // 8dp: 16dp gives an 8dp active dot and 14dp gives a 6dp inactive one.
                        Box(
                            modifier = Modifier
                                .size(if (isActive) 16.dp else 14.dp)
                                .padding(4.dp)
                                .background(
                                    if (isActive) MaterialTheme.colorScheme.primary else Color.Gray,
                                    CircleShape,
                                )
                                .align(Alignment.CenterVertically)
                        )
                    }
                }

                // The id comes from the page showing at the moment of the tap, so at least one
                // choice must exist for the index to be valid.
                Button(
                    onClick = { onChoiceSelected(choices[pagerState.currentPage].stableId) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RectangleShape,
                ) {
                    Text("Select")
                }
            }
        }
    }
}
