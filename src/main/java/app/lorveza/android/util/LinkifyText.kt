/*
 * Builds the text as an annotated string and marks each match of the platform's web address
 * pattern as a URL link. The links are drawn in the theme's primary color and underlined, then the
 * whole string is shown with Text.
 */
package app.lorveza.android.util

import android.util.Patterns
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

/**
 * Text whose web addresses show as links; a tap opens the address (https:// when it names no
 * scheme) with ACTION_VIEW through the platform's UriHandler.
 */
@Composable
fun LinkifyText(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default) {
    val linkStyles = TextLinkStyles(
        SpanStyle(color = MaterialTheme.colors.primary, textDecoration = TextDecoration.Underline),
    )
    val annotatedText = buildAnnotatedString {
        append(text)
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            val address = matcher.group()
            val url = if (address.contains("://")) address else "https://$address"
            addLink(LinkAnnotation.Url(url, linkStyles), matcher.start(), matcher.end())
        }
    }
    Text(annotatedText, modifier, style = style)
}
