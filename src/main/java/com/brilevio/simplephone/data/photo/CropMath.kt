/*
 * Maps a square viewport over a zoomed, panned image back to a square region of image pixels, then
 * cuts that region into a square output bitmap. Callers clamp their pan offsets using the
 * effective scale before they call sourceRect.
 */
package com.brilevio.simplephone.data.photo

import android.graphics.Bitmap
import kotlin.math.min
import kotlin.math.roundToInt

/** Pure crop geometry. */
object CropMath {
    const val OUTPUT_SIZE = 720

    data class SourceRect(val left: Int, val top: Int, val width: Int, val height: Int)

    /** Scale at which the shorter image side exactly covers the viewport. */
    fun coverScale(imageWidth: Int, imageHeight: Int, viewportPx: Float): Float =
        viewportPx / min(imageWidth, imageHeight).toFloat()

    fun effectiveScale(imageWidth: Int, imageHeight: Int, viewportPx: Float, zoom: Float): Float =
        coverScale(imageWidth, imageHeight, viewportPx) * zoom

    /**
     * Limits panning so the scaled image still covers the viewport. For example, width 1000 at
     * scale 1.2 over a 300 px viewport allows ±450, and an image narrower than the viewport allows
     * no panning.
     */
    fun clampOffsetX(imageWidth: Int, viewportPx: Float, scale: Float, offsetX: Float): Float {
        val max = maxOf(0f, (imageWidth * scale - viewportPx) / 2f)
        return offsetX.coerceIn(-max, max)
    }

    fun clampOffsetY(imageHeight: Int, viewportPx: Float, scale: Float, offsetY: Float): Float {
        val max = maxOf(0f, (imageHeight * scale - viewportPx) / 2f)
        return offsetY.coerceIn(-max, max)
    }

    fun sourceRect(
        imageWidth: Int,
        imageHeight: Int,
        viewportPx: Float,
        zoom: Float,
        offsetX: Float,
        offsetY: Float,
    ): SourceRect {
        if (imageWidth <= 0 || imageHeight <= 0 || viewportPx <= 0f) {
            return SourceRect(0, 0, 1, 1)
        }
        // Zoom below 1 is raised to 1, so the image always covers the viewport. For example, a
        // 1000x500 image in a 300 px viewport at zoom 2 gives scale 0.6*2 = 1.2 and side 250.
        val scale = effectiveScale(imageWidth, imageHeight, viewportPx, zoom.coerceAtLeast(1f))
        val side = (viewportPx / scale).roundToInt().coerceIn(1, min(imageWidth, imageHeight))
        val middleX = imageWidth / 2f
        val middleY = imageHeight / 2f
        // Converts the viewport's left edge from screen offset to image pixels. With zero offset
        // this is 500 - 150/1.2 = 375, and offset 450 gives 0.
        val leftF = middleX + ((-viewportPx / 2f) - offsetX) / scale
        val topF = middleY + ((-viewportPx / 2f) - offsetY) / scale
        val left = leftF.roundToInt().coerceIn(0, imageWidth - side)
        val top = topF.roundToInt().coerceIn(0, imageHeight - side)
        return SourceRect(left, top, side, side)
    }

    /**
     * Clamps the rect again against the actual bitmap, whose size may differ from what sourceRect
     * saw. It rescales only when the cut is not already outputSize square.
     */
    fun cropBitmap(source: Bitmap, rect: SourceRect, outputSize: Int = OUTPUT_SIZE): Bitmap {
        val width = rect.width.coerceIn(1, source.width)
        val height = rect.height.coerceIn(1, source.height)
        val left = rect.left.coerceIn(0, source.width - width)
        val top = rect.top.coerceIn(0, source.height - height)
        val cropped = Bitmap.createBitmap(source, left, top, width, height)
        if (cropped.width == outputSize && cropped.height == outputSize) return cropped
        return Bitmap.createScaledBitmap(cropped, outputSize, outputSize, true)
    }
}
