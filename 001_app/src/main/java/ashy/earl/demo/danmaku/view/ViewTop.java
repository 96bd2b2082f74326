/*
 * Shows its drawable clipped to a circle with a thin colored ring around it. onMeasure forces a
 * square of the smaller measured side and stores half of it in radius. onDraw then uses radius
 * both to scale the bitmap and to size the circle and the ring.
 */
package ashy.earl.demo.danmaku.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import resourceids.StringIds;

public class ViewTop extends androidx.appcompat.widget.AppCompatImageView {

    private Paint paint;
    /**
     * Half the square side, set in onMeasure; it stays 0 until the first measure.
     */
    private int radius;
    private float mScale;
    private int pathWidth;
    private int shadeColor;

    /**
     * Returns a BitmapDrawable's own bitmap; otherwise renders the drawable at its intrinsic size
     * into a new ARGB_8888 bitmap. createBitmap needs positive sizes, so the drawable must report
     * a real intrinsic width and height.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);
        return bitmap;
    }

    public ViewTop(Context context) {
        super(context);
    }

    public ViewTop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewTop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint({"DrawAllocation", "ResourceType"})
    @Override
    protected void onDraw(Canvas canvas) {
        paint = new Paint();
        Bitmap bitmap = drawable2Bitmap(getDrawable());
        // With no drawable, nothing is drawn, not even the ring.
        if (null == bitmap) {
            return;
        }
        //创建贴图渲染器
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        //参考直径、当前图像的较小高度
        mScale = (radius * 2.0f) / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The scale makes the smaller bitmap side equal the diameter. Example: radius 100 and a
        // 400 by 250 bitmap give 200 / 250 = 0.8. The shader then maps a 320 by 200 image from the
        // view's top-left corner, and the circle shows its left 200 by 200 part.
        Matrix matrix = new Matrix();
        matrix.setScale(mScale, mScale);

        //设置渲染器的矩阵
        bitmapShader.setLocalMatrix(matrix);

        //给画笔设置渲染器
        paint.setShader(bitmapShader);

        //设置抗锯齿
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        //画圆形，指定好圆心坐标和半径以及画笔
        canvas.drawCircle(radius, radius, radius, paint);

        // 圆环
        // 获取原生高度，宽度
        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();
        // 获取中心点
        int centerX = measuredWidth / 2;
        // After onMeasure the view is square, so this center matches the circle center at (radius,
        // radius). Example: side 201 gives radius 100 and center 100.
        int centerY = measuredHeight / 2;
        // 创建画笔
        Paint paint = new Paint();
        // 画笔颜色取自资源
        paint.setColor(getResources().getColor(StringIds.appSummaryRes));
        // 设置线宽
        paint.setStrokeWidth(3);
        // 是否抗锯齿
        paint.setAntiAlias(true);
        // 设置画笔标志
        paint.setFlags(Paint.HINTING_ON);
        // 设置描边样式
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the arc, so insetting by 1 pixel keeps most of the 3-pixel
        // line inside the circle's bounds.
        RectF rectF = new RectF();
        rectF.left = (centerX - radius + 1);
        rectF.top = (centerY - radius + 1);
        rectF.right = (centerX + radius - 1);
        rectF.bottom = (centerY + radius - 1);
        // A full 360-degree sweep with no lines to the center draws a closed ring.
        canvas.drawArc(rectF, 0, 360, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //取宽度和高度中较小的值
        int smallValueInSpec = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Odd sides round down, so a side of 201 gives radius 100.
        radius = smallValueInSpec / 2;

        //设置只需尺寸，宽和高一致
        setMeasuredDimension(smallValueInSpec, smallValueInSpec);
    }


}
