/*
 * Wraps the content in a Material light theme whose primary, primary variant and secondary colors
 * come from the app's color resources. A Surface takes the caller's modifier and draws that
 * content.
 */
package app.lorveza.android.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import app.lorveza.android.R

@Composable
fun AppTheme(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    MaterialTheme(
        colors = lightColors(
            primary = colorResource(R.color.purple_500),
            primaryVariant = colorResource(R.color.purple_700),
            secondary = colorResource(R.color.teal_200),
        ),
    ) {
        Surface(modifier = modifier, content = content)
    }
}
