package app.ball;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.dorsazo.player.base.app.AppContext;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The "ball": a round picture floating over the screen in its own window, showing the face the
 * camera last tracked while a ball task plays. Used on the main thread.
 */
public class BallOverlay {
    private static final int SIZE = 240;
    private static BallOverlay instance;
    private CircleImageView view;

    private BallOverlay() {
    }

    public static synchronized BallOverlay getInstance() {
        if (instance == null) {
            instance = new BallOverlay();
        }
        return instance;
    }

    public boolean isShowing() {
        return view != null;
    }

    /** Shows the ball with this picture (none for null); a ball already shown takes the picture. */
    public void show(Bitmap bitmap) {
        if (view != null) {
            updateBitmap(bitmap);
            return;
        }
        Context context = AppContext.getContext();
        view = new CircleImageView(context);
        view.setImageBitmap(bitmap);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(SIZE, SIZE,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        windowManager().addView(view, lp);
    }

    public void updateBitmap(Bitmap bitmap) {
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }

    public void hide() {
        if (view == null) {
            return;
        }
        windowManager().removeView(view);
        view = null;
    }

    private static WindowManager windowManager() {
        return (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
