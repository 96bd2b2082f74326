/*
 * Shows video from the TV API inside a SurfaceView. show registers this view as its holder's
 * callback; in surface mode it stops there, otherwise it also adds the view to the WindowManager
 * at the stored position and size. When the surface becomes valid, surfaceCreated passes the
 * holder to the TvManager player manager, records the view's size and screen position and sets up
 * the main scaler window. surfaceDestroyed releases the display, broadcasts a finish intent and
 * releases any audio config.
 */
package ashy.earl.player_normal.items;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.mstar.android.tv.widget.AudioConfig;
import com.mstar.android.tvapi.common.PictureManager;
import com.mstar.android.tvapi.common.TvManager;
import com.mstar.android.tvapi.common.vo.EnumScalerWindow;
import com.mstar.android.tvapi.common.vo.VideoWindowType;

/**
 * The mstar video window
 */

public class TvView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Used to look up the window manager and to send the finish broadcast; when it is null,
     * surfaceDestroyed skips both.
     */
    private Context context = null;
    /**
     * Set by setupSurface, and the same holder is given to setDisplay and destoryDisplay.
     */
    private SurfaceHolder mController = null;
    private Object mAudioConfig = null;
    private boolean mVisible = false;
    private int mHeight = 0;
    private int mWidth = 0;
    /**
     * mX, mY, mWidth and mHeight are copied into the layout params by initWindowView;
     * surfaceCreated overwrites them with the measured size and screen location.
     */
    private int mX = 0;
    private int mY = 0;
    private boolean isAttached = false;
    /**
     * Chooses between the two paths in show, and detach follows the same flag.
     */
    private boolean surfaceMode = true;
    private WindowManager mWIndowManager;

    public TvView(Context context) {
        super(context);
        this.context = context;
    }

    private void setupSurface() {
        this.mController = getHolder();
        // Registering the callback is what makes surfaceCreated and surfaceDestroyed reach this
        // view.
        this.mController.addCallback(this);
        this.mController.setType(3);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void initWindowView() {
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.x = this.mX;
        localLayoutParams.y = this.mY;
        localLayoutParams.width = this.mWidth;
        localLayoutParams.height = this.mHeight;
        localLayoutParams.type = 2;
        localLayoutParams.flags = 24;
        Log.v("TvView", "initWMVideoView===" + localLayoutParams.toString());
        // Left-top gravity makes x and y count from the top-left corner of the screen.
        localLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWIndowManager = ((WindowManager) context.getSystemService("window"));
        // Set up before addView, so the callback is in place when the added window's surface is
        // created.
        setupSurface();
        mWIndowManager.addView(this, localLayoutParams);
    }

    private void setMainWindow() {
        try {
            VideoWindowType localVideoWindowType = new VideoWindowType();
            localVideoWindowType.height = 65535;
            localVideoWindowType.width = 65535;
            localVideoWindowType.x = 65535;
            localVideoWindowType.y = 65535;
            PictureManager localPictureManager = TvManager.getInstance().getPictureManager();
            // The main window is selected first, so the following setDisplayWindow and scaleWindow
            // calls act on it.
            localPictureManager.selectWindow(EnumScalerWindow.E_MAIN_WINDOW);
            localPictureManager.setDisplayWindow(localVideoWindowType);
            localPictureManager.scaleWindow();
            return;
        } catch (Throwable localThrowable) {
            localThrowable.printStackTrace();
        }
    }

    public void detach() {
        // Removes the view only in window mode, the one case in which show added it.
        if (!this.surfaceMode && this.mWIndowManager != null) {
            this.mWIndowManager.removeView(this);
        }
    }

    public void show(Boolean aVisible) {
        this.mVisible = aVisible.booleanValue();
        if (this.surfaceMode) {
            setupSurface();
            return;
        }
        initWindowView();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("TvView", "surfaceChanged() called with: holder = [" + holder + "], format = [" + format + "], width = [" + width + "], height = [" + height + "]");
    }

    @Override
    public void surfaceCreated(SurfaceHolder aHolder) {
        // Nothing is done until the surface is valid.
        if (aHolder.getSurface().isValid()) {
            try {
                TvManager localTvManager = TvManager.getInstance();
                if (localTvManager != null) {
                    localTvManager.getPlayerManager().setDisplay(this.mController);
                }
            } catch (Throwable localThrowable) {
                localThrowable.printStackTrace();
            }
            // Size and position are read after the holder has been handed over.
            mWidth = getWidth();
            mHeight = getHeight();
            // getLocationOnScreen fills index 0 with x and index 1 with y.
            int[] arrayOfInt = new int[2];
            getLocationOnScreen(arrayOfInt);
            mX = arrayOfInt[0];
            mY = arrayOfInt[1];
            setMainWindow();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // A false result is only logged and exceptions are only printed, so the teardown below
            // always runs.
            if (!TvManager.getInstance().getPlayerManager().destoryDisplay(this.mController)) {
                Log.e("TvView", "destroyDisplay failed");
            }
        } catch (Throwable localThrowable) {
            localThrowable.printStackTrace();
        }
        if (this.context != null) {
            Intent localIntent = new Intent("com.mstar.android.intent.action.FINISH_TV_PLAYER");
            this.context.sendBroadcast(localIntent);
            // Released only on API 22 and later when a config is held. Nulling it stops a second
            // destroy from releasing it again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && this.mAudioConfig != null) {
                try {
                    ((AudioConfig) this.mAudioConfig).release();
                    this.mAudioConfig = null;
                } catch (Throwable localThrowable2) {
                    localThrowable2.printStackTrace();
                }
            }
        }
        this.isAttached = false;
    }
}
