/*
 * Draws one record as a Material 3 card: an optional employee name, a row with a QR icon, the
 * formatted timestamp and a small initials box, then optional notes. A second row appears only for
 * service type 4. That row shows an image-presence icon and a green "PESAJE" value. All content
 * comes from the single `MarcacionDetail` passed in, and the flags only toggle visibility, so the
 * composable holds no state of its own.
 */
package com.galdero.hcaylluapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HideImage
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdero.hcaylluapp.models.MarcacionDetail
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun MarcacionInfo(
    item: MarcacionDetail,
    showEmpleado: Boolean = false
) {
    // `item.fecha` must match this pattern exactly; `parse` throws a `ParseException` when the
    // start of the string does not fit it, so the card cannot be drawn from such data.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    // Reformats the parsed date day-first without seconds, for example "2023-01-01 12:15:00"
    // becomes "01/01/2023 12:15".
    val outputFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    val date = format.parse(item.fecha)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(10.dp)
        ) {
            // The name line is hidden by default (`showEmpleado = false`), so callers that already
            // show the employee elsewhere get a more compact card.
            if (showEmpleado) Text(
                item.empleadoNombre,
                fontSize = 14.sp,
                fontWeight = FontWeight.W600,
                lineHeight = 14.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
            ) {
                // The QR icon turns green only when `sync` equals 1; any other value keeps the
                // inherited content color.
                Icon(
                    Icons.Outlined.QrCode,
                    contentDescription = null,
                    tint = if (item.sync == 1) Color(0xFF458447) else LocalContentColor.current
                )
                Spacer(modifier = Modifier.width(10.dp))
                // `weight(1f)` gives the date all width left after the icon and spacer, which
                // pushes the initials box to the right edge. The literal " h" is appended after
                // formatting.
                Text(
                    outputFormat.format(date!!) + " h",
                    fontSize = 16.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.weight(1f)
                )
                // A fixed 30dp square minus 5dp padding on each side leaves 20dp for the initials.
                // Longer strings in `userSiglas` may wrap or clip rather than enlarge the box.
                Box(
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .height(30.dp)
                        .width(30.dp)
                        .background(Color.LightGray, shape = RoundedCornerShape(5.dp))
                        .padding(5.dp),
                ) {
                    Text(
                        item.userSiglas, color = Color.DarkGray,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W600,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }

            // Only the exact empty string hides the notes, so a value made only of spaces still
            // adds a padded, blank-looking line.
            if (item.observaciones != "") {
                Text(
                    item.observaciones,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
            // The image indicator and the "PESAJE" value are shown only when `servicioTipoId` is
            // 4; every other type ends the card after the notes.
            if (item.servicioTipoId == 4)
            {
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .padding(
                            top = 10.dp
                        )
                        .fillMaxWidth()
                ) {
                    // A non-empty `imagenReferencial` shows a green image icon. An empty one shows
                    // the hide-image icon in the default tint.
                    if (item.imagenReferencial != "") {
                        Icon(
                            Icons.Outlined.Image,
                            null,
                            tint = Color(0xFF008000)
                        )
                    }else
                    {
                        Icon(
                            Icons.Outlined.HideImage,
                            null
                        )
                    }
                    // `valorReferencia` is joined by plain string concatenation, so it appears in
                    // its default `toString` form with no number formatting.
                    Text(
                        "PESAJE: " + item.valorReferencia,
                        color = Color(0xFF008000),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W600,
                        lineHeight = 16.sp,
                    )
                }
            }

        }
    }
}

@Preview(showBackground = true)
@Composable
fun MarcacionInfoPreview() {
    // The sample date matches the parse pattern, so the preview shows "01/01/2023 12:15 h", and
    // `showEmpleado = false` hides the name line.
    MarcacionInfo(
        item = MarcacionDetail(
            1,
            1,
            "JUAN PERES AGUILAR",
            1,
            1,
            4,
            1,
            1,
            "2023-01-01 12:15:00",
            100.0,
            imagenReferencial = "sdsd",
            userId = 1,
            userSiglas = "GG"
        ),
        showEmpleado = false
    )
}
