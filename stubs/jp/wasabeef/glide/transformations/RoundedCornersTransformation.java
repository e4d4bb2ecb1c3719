/* Stand-in for glide-transformations' Glide 3 line (not served by the registry): rounds the
 * corners of an image, all of them or the top pair, inside a margin. */
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {
    /**
     * The library has many more corner types, such as BOTTOM, LEFT and single corners, but this
     * stub keeps only these two.
     */
    public enum CornerType { ALL, TOP }

    private final int radius, margin;
    private final CornerType cornerType;

    public RoundedCornersTransformation(Context context, int radius, int margin, CornerType cornerType) {
        super(context);
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth(), height = source.getHeight();
        // This stub ignores the pool and allocates afresh, unlike the library.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(result);
        RectF box = new RectF(margin, margin, width - margin, height - margin);
        canvas.drawRoundRect(box, radius, radius, paint);
        if (cornerType == CornerType.TOP) {  // square off the bottom corners again
            canvas.drawRect(box.left, box.bottom - radius, box.right, box.bottom, paint);
        }
        return result;
    }

    @Override
    public String getId() {
        return "RoundedCornersTransformation(" + radius + "," + margin + "," + cornerType + ")";
    }
}
