/*
 * Draws a contact avatar in Compose: a box of the given size, clipped to a shape and filled with a
 * colour chosen from the name's hash. It shows the contact's photo once a bitmap has loaded, and
 * the name's initials until then or when no bitmap is produced. ContactAvatar turns the size into
 * pixels and passes it with the photo to produceState, which calls loadBitmap and so
 * PhotoBitmapLoader. ContactAvatarLarge only supplies a rounded-corner shape and a larger default
 * size.
 */
package com.brilevio.simplephone.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilevio.simplephone.data.photo.PhotoBitmapLoader
import com.brilevio.simplephone.domain.PhotoSource
import com.brilevio.simplephone.domain.initialsFor

/**
 * Hues for the avatar background. Backgrounds are derived from the
 * name's hash so the same contact always gets the same colour.
 */
private val AvatarPalette = listOf(
    Color(0xFF257AF1), // blue
    Color(0xFF1565C0), // blue-dark
    Color(0xFF00897B), // teal
    Color(0xFF7E57C2), // purple
    Color(0xFFEF6C00), // orange
    Color(0xFFD81B60), // pink
    Color(0xFF43A047), // green
    Color(0xFF5E35B1), // deep purple
    Color(0xFF00838F), // cyan
    Color(0xFF6D4C41), // brown
)

/** Gold accent for favourite contacts. */
val FavoriteGold = Color(0xFFF5A623)

fun avatarColor(name: String): Color {
    // Masking clears the sign bit so the remainder is never negative; for example a hash of -7
    // becomes 2147483641, and 2147483641 % 10 = 1 selects the second palette entry.
    val hash = (name.hashCode() and 0x7FFFFFFF)
    return AvatarPalette[hash % AvatarPalette.size]
}

@Composable
fun ContactAvatar(
    photo: PhotoSource?,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    contentDescription: String = "Contact photo",
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Decode size in pixels, raised to at least 96 so small avatars still get a usable bitmap; for
    // example 40.dp at density 2 gives 80, which is raised to 96.
    val maxPx = with(density) { size.roundToPx().coerceAtLeast(96) }
    // The state starts as null, so initials show until loading finishes; a change in photo or
    // maxPx restarts the producer, and a null photo leaves the value null.
    val bitmap by produceState<Bitmap?>(null, photo, maxPx) {
        value = photo?.let { loadBitmap(context, it, maxPx) }
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(avatarColor(name)),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated state into a local value lets the null check smart-cast it.
        val loaded = bitmap
        if (loaded != null) {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = initialsFor(name),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.36f).sp,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { this.contentDescription = "Initials" },
            )
        }
    }
}

@Composable
fun ContactAvatarLarge(
    photo: PhotoSource?,
    name: String,
    size: Dp = 160.dp,
    modifier: Modifier = Modifier,
) {
    ContactAvatar(
        photo = photo,
        name = name,
        size = size,
        shape = RoundedCornerShape(36.dp),
        modifier = modifier,
    )
}

/**
 * A null result keeps the initials showing.
 */
private suspend fun loadBitmap(
    context: Context,
    photo: PhotoSource,
    maxPx: Int,
): Bitmap? = PhotoBitmapLoader.load(context, photo, maxPx)
