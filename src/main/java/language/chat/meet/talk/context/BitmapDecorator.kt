/*
 * Crops a bitmap to a centred square of a given edge and draws it as a circle, ringed by a stroked
 * border. The constructor builds the border paint once, and each transform call allocates a new
 * ARGB_8888 bitmap for its result.
 */
package language.chat.meet.talk.context

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

class BitmapDecorator {


    private val mBorderWidth: Float
    private var mBorderPaint: Paint? = null

    /**
     * borderWidth is in dp, and multiplying by density gives pixels: 2 at density 3 gives a 6 px
     * stroke.
     */
    constructor(context: Context, borderWidth: Int, borderColor: Int) {
        mBorderWidth = borderWidth * context.resources.displayMetrics.density
        mBorderPaint = Paint()
        mBorderPaint!!.isDither = true
        mBorderPaint!!.isAntiAlias = true
        mBorderPaint!!.setColor(borderColor)
        mBorderPaint!!.style = Paint.Style.STROKE
        mBorderPaint!!.strokeWidth = mBorderWidth
    }

    fun transform(bitmap: Bitmap?, size: Int): Bitmap? {
        return cropToCircle(bitmap, size)
    }

    private fun cropToCircle(bitmap: Bitmap?, size: Int): Bitmap? {


        if (bitmap == null) {
            return null
        }

        // size must not exceed either side of the bitmap, or the crop offsets turn negative and
        // createBitmap throws. For a 200x100 bitmap and size 80, the crop starts at (60, 10).
        val smallerEdge = size
        val source = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - smallerEdge) / 2,
            (bitmap.height - smallerEdge) / 2,
            smallerEdge,
            smallerEdge
        )

        val result = Bitmap.createBitmap(smallerEdge, smallerEdge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        val paint = Paint()
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        paint.isAntiAlias = true

        val radius = smallerEdge / 2f

        canvas.drawCircle(radius, radius, radius, paint)

        // The stroke is centred on its path, so shrinking the radius by half the width keeps the
        // whole border inside the bitmap.
        mBorderPaint?.let {
            canvas.drawCircle(radius, radius, radius - mBorderWidth / 2, it)
        }

        return result
    }


}
