package ashy.earl.widget_qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the QR code of its content (UTF-8, no quiet zone) scaled into the area inside the
 * padding, dark modules on a white background. With no content it draws only the background.
 */
public class EarlQRView extends View {
    private final Paint paint = new Paint();
    private String content;
    private BitMatrix matrix;

    public EarlQRView(Context context) {
        super(context);
    }

    public EarlQRView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EarlQRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEncodeContent(String content) {
        if (TextUtils.equals(this.content, content)) {
            return;
        }
        this.content = content;
        matrix = null;
        if (!TextUtils.isEmpty(content)) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 0);
            try {
                matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
            } catch (WriterException | IllegalArgumentException e) {
                matrix = null;
            }
        }
        invalidate();
    }

    public String getEncodeContent() {
        return content;
    }

    /** The encoded modules, or null without content. */
    public BitMatrix getQrMatrix() {
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        BitMatrix m = matrix;
        if (m == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int size = Math.min(getWidth() - left - getPaddingRight(), getHeight() - top - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cell = size / (float) Math.max(m.getWidth(), m.getHeight());
        paint.setColor(Color.BLACK);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    canvas.drawRect(left + x * cell, top + y * cell, left + (x + 1) * cell, top + (y + 1) * cell, paint);
                }
            }
        }
    }
}
