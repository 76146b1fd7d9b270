/*
 * Shows a restriction message in a full-width card with white text on a red background, and
 * includes a preview that renders it with sample text.
 */
package com.galdero.hcaylluapp.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun RestriccionInfo(restriccion:String) {
    // The outer padding insets the card 15dp at the sides and bottom but not at the top.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFCB1E14),
            contentColor = Color.White
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 15.dp,
                end = 15.dp,
                bottom = 15.dp
            )) {
        // The Box keeps the text 10dp from the card's top and bottom edges and 15dp from its
        // sides.
        Box(modifier = Modifier
            .padding(vertical = 10.dp, horizontal = 15.dp)) {
            Text(text = restriccion)
        }
    }
}

@Preview(showBackground = true)
@Composable
fun RestriccionInfoPreview() {
    // The long sample string lets the preview show how the text wraps.
    RestriccionInfo("Fuera de horario sadas asd asdasdasdsa asdasdas asdasdasd")
}
