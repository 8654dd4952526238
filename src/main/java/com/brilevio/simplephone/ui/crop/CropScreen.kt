/*
 * Shows a square crop viewport for a photo given by URI. It decodes the photo off the main thread,
 * lets the user pinch and drag it inside the square, and on confirmation writes the visible region
 * to a new JPEG file that it passes to onConfirm. The zoom, offset and viewport width are shared
 * state: the gesture handler, the Canvas drawing and the confirm button all feed them into
 * CropMath. Cancelling and confirming both call PhotoFiles.deleteOwnedUri on the source URI before
 * calling their callback. The loading, error and saving flags decide what the middle area and the
 * confirm button show.
 */
package com.brilevio.simplephone.ui.crop

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.brilevio.simplephone.data.photo.BitmapDecoding
import com.brilevio.simplephone.data.photo.CropMath
import com.brilevio.simplephone.domain.PhotoSource
import com.brilevio.simplephone.ui.form.PhotoFiles
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable crop screen; sourceUri may be null, in which case only the error text and the Cancel
 * actions are useful.
 */
@Composable
fun CropScreen(sourceUri: Uri?, onCancel: () -> Unit, onConfirm: (File) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Zoom is a multiplier on top of CropMath's base scale and is kept in 1..6 by the gesture
    // handler; offset is the pan, in viewport pixels, away from the centered position.
    val zoom = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Pixel width of the square viewport, set by onSizeChanged; it stays 0 until layout, and while
    // it is 0 the confirm button is disabled and ignores taps, because sourceRect needs it.
    val viewportPx = remember { mutableFloatStateOf(0f) }
    // System back goes through the same cancel path as the close and Cancel buttons, so the owned
    // source URI is deleted in every cancel route.
    BackHandler { cancel(context, sourceUri, onCancel) }
    // Keyed on sourceUri, so a new URI decodes again; loading starts true and keeps the spinner up
    // until this block ends.
    LaunchedEffect(sourceUri) {
        if (sourceUri == null) {
            error.value = "No photo selected."
            loading.value = false
            return@LaunchedEffect
        }
        // Decoding runs on the IO dispatcher; a null result becomes the error message instead of
        // an exception.
        withContext(Dispatchers.IO) {
            BitmapDecoding.decode(context, PhotoSource.ProviderUri(sourceUri), 2048)
        }.also { decoded ->
            if (decoded == null) error.value = "That picture could not be opened."
            else bitmap.value = decoded
        }
        // Loading is cleared after either outcome, so the when below moves on to either the error
        // text or the viewport.
        loading.value = false
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("Crop a photo") }, navigationIcon = {
            IconButton(onClick = { cancel(context, sourceUri, onCancel) }, modifier = Modifier.testTag("crop_cancel")) { Icon(Icons.Filled.Close, "Cancel crop") }
        })
    }) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Pinch and drag inside the square, then use the photo.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            // Branch order matters: loading wins first, then a missing bitmap shows the error or a
            // fallback, and only otherwise is the viewport built.
            when {
                loading.value -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                bitmap.value == null -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { Text(error.value ?: "That picture could not be opened.") }
                else -> {
                    // Only narrows the state read; the branch above already handled null.
                    val source = checkNotNull(bitmap.value)
                    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        // The smaller of the available width and height, so the viewport is square
                        // and fits both ways.
                        val length = min(maxWidth, maxHeight)
                        // The ImageBitmap wrapper is remembered per source so it is not rebuilt on
                        // every recomposition.
                        val image = remember(source) { source.asImageBitmap() }
                        Box(
                            modifier = Modifier
                                .size(length)
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.Black)
                                .onSizeChanged { viewportPx.floatValue = it.width.toFloat() }
                                .pointerInput(source) {
                                    // The viewport is square, so its width serves as the extent on both axes.
                                    detectTransformGestures { _, pan, gestureZoom, _ ->
                                        zoom.floatValue = (zoom.floatValue * gestureZoom).coerceIn(1f, 6f)
                                        // The scale is recomputed from the new zoom before
                                        // clamping, so the pan limits match the current size; for
                                        // example zoom 5 times a gestureZoom of 1.5 gives 7.5,
                                        // which coerceIn turns into 6.
                                        val scale = CropMath.effectiveScale(source.width, source.height, size.width.toFloat(), zoom.floatValue)
                                        offset.value = Offset(
                                            x = CropMath.clampOffsetX(source.width, size.width.toFloat(), scale, offset.value.x + pan.x),
                                            y = CropMath.clampOffsetY(source.height, size.width.toFloat(), scale, offset.value.y + pan.y),
                                        )
                                    }
                                },
                        ) {
                            Canvas(Modifier.fillMaxSize()) {
                                // Uses the same effectiveScale as the gesture handler. If the
                                // scale were 0.8 for a 1000x500 source in a 400px viewport, the
                                // drawn size would be 800x400 and the centered x would be (400 -
                                // 800) / 2 = -200, plus offset.x.
                                val scale = CropMath.effectiveScale(source.width, source.height, size.width, zoom.floatValue)
                                val drawWidth = source.width * scale
                                val drawHeight = source.height * scale
                                drawImage(
                                    image = image,
                                    dstOffset = IntOffset(((size.width - drawWidth) / 2f + offset.value.x).roundToInt(), ((size.height - drawHeight) / 2f + offset.value.y).roundToInt()),
                                    dstSize = IntSize(drawWidth.roundToInt().coerceAtLeast(1), drawHeight.roundToInt().coerceAtLeast(1)),
                                    filterQuality = FilterQuality.Medium,
                                )
                            }
                        }
                        // A same-size sibling drawn after the clipped image box, so the border
                        // sits on top and outlines exactly the crop square.
                        Box(Modifier.size(length).border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp)))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                TextButton({ cancel(context, sourceUri, onCancel) }) { Text("Cancel") }
                // The guards repeat the enabled condition for safety within the click handler;
                // saving is set true before launch so the button is disabled against repeat taps.
                Button(onClick = {
                    val source = bitmap.value ?: return@Button
                    if (viewportPx.floatValue <= 0f) return@Button
                    saving.value = true
                    scope.launch {
                        try {
                            // Maps the viewport width, zoom and offset back to a region in source
                            // pixels. Only the compress-and-write step below moves to
                            // Dispatchers.IO; this rect math and the crop run in the scope's own
                            // context.
                            val rect = CropMath.sourceRect(source.width, source.height, viewportPx.floatValue, zoom.floatValue, offset.value.x, offset.value.y)
                            val cropped = CropMath.cropBitmap(source, rect)
                            val target = PhotoFiles.newCropFile(context)
                            withContext(Dispatchers.IO) { FileOutputStream(target).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
                            // An empty output file counts as failure: it is deleted, the error is
                            // shown, and saving is cleared so the user can try again.
                            if (target.length() <= 0L) {
                                target.delete()
                                error.value = "Could not save the cropped photo."
                                saving.value = false
                                return@launch
                            }
                            // The source URI is removed only after the crop file is written;
                            // saving is not reset on success because the screen hands off through
                            // onConfirm.
                            PhotoFiles.deleteOwnedUri(context, sourceUri)
                            onConfirm(target)
                        } catch (e: Exception) {
                            // Any exception shows its message, or a fallback, and re-enables the
                            // button.
                            error.value = e.message ?: "Could not crop that photo."
                            saving.value = false
                        }
                    }
                }, enabled = bitmap.value != null && !saving.value && viewportPx.floatValue > 0f, modifier = Modifier.testTag("crop_confirm")) {
                    Text(if (saving.value) "Saving..." else "Use photo")
                }
            }
            // Shown below the buttons, so save errors stay visible beneath the viewport; when the
            // bitmap is null the same text also fills the middle area.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Shared by back, the top-bar close and the Cancel button: deleteOwnedUri always runs before
 * onCancel.
 */
private fun cancel(context: Context, uri: Uri?, onCancel: () -> Unit) {
    PhotoFiles.deleteOwnedUri(context, uri)
    onCancel()
}
