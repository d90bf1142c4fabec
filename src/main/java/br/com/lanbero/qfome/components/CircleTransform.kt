package br.com.lanbero.qfome.components

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation that draws the image with rounded corners of the given radius (in
 * pixels), inset by margin on every side; the area outside stays transparent.
 */
class CircleTransform(private val radius: Int, private val margin: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawRoundRect(
                RectF(
                        margin.toFloat(),
                        margin.toFloat(),
                        (source.width - margin).toFloat(),
                        (source.height - margin).toFloat()
                ),
                radius.toFloat(),
                radius.toFloat(),
                paint
        )

        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (source != output) {
            source.recycle()
        }

        return output
    }

    override fun key(): String = "rounded(radius=$radius, margin=$margin)"
}
