package components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fields.UiField

/**
 * A count on a coloured rounded box. Nothing is drawn while the field is hidden or its value is
 * not known yet.
 */
@Composable
fun CounterBadge(counter: UiField<Int>, color: Color, modifier: Modifier = Modifier) {
    val value = counter.value
    if (!counter.isVisible || value == null) return
    Box(
        modifier = modifier
            .padding(start = 8.dp)
            .background(color = color, shape = RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = value.toString(), color = Color.White, fontSize = 14.sp)
    }
}
