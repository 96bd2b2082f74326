/*
 * Shows the full-screen player that KdxPlayerService drives. Videos play through a MediaPlayer
 * onto an OpenGL surface drawn by GLRenderer, and pictures are decoded and handed to the same
 * renderer. When launched with type fromservice, onCreate sends code 7 with a Messenger on
 * mHandler back to the service, which then posts commands 1 to 5 to that handler. Results return
 * as code 8 with SUCCESS or FAILED, and as code 9 once the renderer's surface is attached to the
 * player. mHasSource and mPaused decide whether start resumes, prepares or does nothing.
 */
package com.android.kdxmediaplayerservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;

import com.android.kdxmediaplayerservice.utils.GLRenderer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KdxPlayerView extends AppCompatActivity implements
        GLRenderer.setSurfaceCreatedListion, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "KdxPlayerView";
    private Messenger mMessenger;
    private String mSource = "";
    private String mPath;
    private MediaPlayer mMediaPlayer;

    private GLRenderer m_GLRenderer = null;

    private GLSurfaceView m_VideoSurfaceView = null;

    private SurfaceTexture m_SurfaceTexture = null;

    /**
     * True only after setDataSource succeeds; it gates prepareAsync in start.
     */
    private boolean mHasSource = false;

    /**
     * Set by pause and cleared by start, stop and setDataSource, so start resumes instead of
     * preparing again.
     */
    private boolean mPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏和状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.kdxplayerview);
        initView();
        mSource = getIntent().getType();
        // With any other type, or none, mMessenger stays null, so sendResult and onCall send
        // nothing.
        if (mSource != null && mSource.equals("fromservice")) {
            try {
                mMessenger = (Messenger) getIntent().getExtras().get("messenger");
                Message mess = new Message();
                mess.what = 7;
                // The service keeps this Messenger and sends its commands to mHandler through it.
                mess.obj = new Messenger(mHandler);
                mMessenger.send(mess);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else if (mSource != null && mSource.equals("fromdevice")) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean connected = false;

    private void initView() {
        m_VideoSurfaceView = (GLSurfaceView) findViewById(R.id.videosurfaceview);
        // The GLES 2 context must be chosen before setRenderer is called.
        m_VideoSurfaceView.setEGLContextClientVersion(2);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_GLRenderer = new GLRenderer(this);
        m_GLRenderer.setOnSurfaceCreatedListion(this);
        m_VideoSurfaceView.setRenderer(m_GLRenderer);
        // Frames are drawn only on requestRender, which onFrameAvailable and ShowPic call. The
        // render mode can only be set after setRenderer.
        m_VideoSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Any info event switches the renderer to video type 1 and sets 3D mode from the
                // current clip path. Returning false marks the event as not handled.
                m_GLRenderer.SetMediaType(1);
                m_GLRenderer.Set3Dmode(get3Dmode(mPath));
                return false;
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins as soon as the prepareAsync from start finishes.
                mMediaPlayer.start();
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sends code 8 at the end of each clip played to completion.
                sendResult("SUCCESS");
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                sendResult("FAILED");
                // Returning true keeps MediaPlayer from also calling the completion listener, so the
                // service gets only the "FAILED" code 8 for this clip.
                return true;
            }
        });
    }

    private void setDataSource(String path) {
        Log.d(TAG, "in setDataSource:" + path);
        mPath = path;
        try {
            // reset returns the player to idle, so a new source can be set whatever state the last
            // one left. If setDataSource throws, the player stays idle, the service gets "FAILED"
            // and a later play is ignored.
            mHasSource = false;
            mPaused = false;
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mHasSource = true;
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("FAILED");
        }
    }

    /** Sends code 8 with the play result to the service, once the handshake gave a messenger. */
    private void sendResult(String result) {
        if (null != mMessenger) {
            try {
                Message msg = new Message();
                msg.what = 8;
                msg.obj = result;
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void start() {
        // Example: after codes 2 then 3, a second 2 finds mPaused true and resumes without
        // preparing. After code 4, mPaused is false and mHasSource still true, so prepareAsync
        // prepares the same source again from the stopped state.
        if (mPaused) {
            mPaused = false;
            mMediaPlayer.start();
            return;
        }
        if (!mHasSource) {
            return;
        }
        // Preparing asynchronously keeps the main thread free, and onPrepared then starts
        // playback.
        mMediaPlayer.prepareAsync();
    }

    private void pause() {
        // Only a playing player is paused, so a pause while idle or preparing leaves mPaused
        // false.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPaused = true;
        }
    }

    private void stop() {
        mPaused = false;
        mMediaPlayer.stop();
    }

    private void ShowPic(String Path, int duration) {

        Log.v(TAG, "ShowPic:" + Path);

        Bitmap m_Bitmap = BitmapFactory.decodeFile(Path);
        // Type 0 marks a still picture for the renderer; video uses type 1.
        m_GLRenderer.SetMediaType(0);
        m_GLRenderer.Set3Dmode(get3Dmode(Path));
        m_GLRenderer.ShowPicture(m_Bitmap);
        m_VideoSurfaceView.requestRender();
        // The duration is a delay in milliseconds. For example, 5000 makes case 6 report SUCCESS
        // about five seconds later.
        mHandler.sendEmptyMessageDelayed(6, duration);
    }

    private boolean get3Dmode(String path) {
        // Example: a path such as /sdcard/a_D9V.jpg matches, because the search ignores case and
        // may match anywhere in the path.
        return contain(path, "d9v");
    }

    private boolean contain(String input, String regex) {
        // The pattern text is compiled as a regular expression on every call.
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        boolean result = m.find();
        Log.v("AutoPlay", "  regex:" + regex + " result: " + result);
        return result;
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "++++++++++++++++++++++++++++++ what=" + msg.what);
            switch (msg.what) {
                case 1:
                    Log.d(TAG, "view messages:" + msg.obj);
                    // The service puts the path String in obj.
                    setDataSource(msg.obj.toString());
                    break;
                case 2:
                    start();            //播放视频
                    break;
                case 3:
                    pause();
                    break;
                case 4:
                    stop();
                    break;
                case 5:
                    ShowPic(msg.obj.toString(), msg.arg1);
                    break;
                case 6:
                    // Posted by ShowPic once the picture's display time has passed.
                    try {
                        Message mess2 = new Message();
                        mess2.what = 8;
                        mess2.obj = "SUCCESS";
                        mMessenger.send(mess2);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop ends the activity, and with it the player, whenever it leaves the
        // screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mMediaPlayer) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // release frees the player's native resources, and the player cannot be used after it.
            mMediaPlayer.release();
        }
    }

    @Override
    public void onCall(SurfaceTexture surfaceTexture) {
        // New frames then trigger onFrameAvailable, which asks the view to redraw.
        surfaceTexture.setOnFrameAvailableListener(this);  // 自动回调onFrameAvailable
        Surface m_Surface = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(m_Surface);
        m_Surface.release();
        if (null != mMessenger) {
            try {
                Message msg = new Message();
                msg.what = 9;
                // Code 9 tells the service the video surface is attached, and the service reports
                // it as InitSuccess.
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {  // 接收视频帧数据
        m_VideoSurfaceView.requestRender();
    }
}
