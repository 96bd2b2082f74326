package com.android.kdxmediaplayerservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws either the video frames of a SurfaceTexture (an external OES texture that MediaPlayer
 * renders into) or a picture bitmap, full screen. In 3D mode the source is side by side and only
 * its left half is drawn.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "GLRenderer";

    /** Handed the SurfaceTexture once it exists, on the GL thread. */
    public interface setSurfaceCreatedListion {
        void onCall(SurfaceTexture surfaceTexture);
    }

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private static final String FRAGMENT_2D =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** Texture coordinates with (0,0) at the bottom left, whole frame and left half. */
    private static final float[] TEX_FULL = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEX_LEFT = {0f, 0f, 0.5f, 0f, 0f, 1f, 0.5f, 1f};

    private final Context mContext;
    private setSurfaceCreatedListion mListener;
    private volatile int mMediaType = 0;
    private volatile boolean m3Dmode = false;
    private Bitmap mBitmap;
    private boolean mBitmapChanged = false;

    private SurfaceTexture mSurfaceTexture;
    private int mOesTexture;
    private int mPicTexture;
    private int mOesProgram;
    private int mPicProgram;
    private final float[] mVideoMatrix = new float[16];
    private final float[] mPicMatrix = new float[16];
    private final FloatBuffer mVertices = buffer(VERTICES);
    private final FloatBuffer mTexFull = buffer(TEX_FULL);
    private final FloatBuffer mTexLeft = buffer(TEX_LEFT);

    public GLRenderer(Context context) {
        mContext = context;
        Matrix.setIdentityM(mVideoMatrix, 0);
        // Bitmap rows go top down, so pictures are flipped vertically.
        Matrix.setIdentityM(mPicMatrix, 0);
        Matrix.translateM(mPicMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(mPicMatrix, 0, 1f, -1f, 1f);
    }

    public void setOnSurfaceCreatedListion(setSurfaceCreatedListion listener) {
        mListener = listener;
    }

    /** 0 draws the picture, 1 the video frames. */
    public void SetMediaType(int type) {
        mMediaType = type;
    }

    public void SetMediaType(float type) {
        SetMediaType((int) type);
    }

    public void Set3Dmode(boolean mode3d) {
        m3Dmode = mode3d;
    }

    /** Uploaded on the next frame drawn; null clears the picture. */
    public synchronized void ShowPicture(Bitmap bitmap) {
        mBitmap = bitmap;
        mBitmapChanged = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] tex = new int[2];
        GLES20.glGenTextures(2, tex, 0);
        mOesTexture = tex[0];
        mPicTexture = tex[1];
        setupTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
        setupTexture(GLES20.GL_TEXTURE_2D, mPicTexture);
        mOesProgram = program(VERTEX_SHADER, FRAGMENT_OES);
        mPicProgram = program(VERTEX_SHADER, FRAGMENT_2D);
        synchronized (this) {
            // a new context has no picture texture yet
            mBitmapChanged = mBitmap != null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = new SurfaceTexture(mOesTexture);
        if (mListener != null) {
            mListener.onCall(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mMediaType == 1) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mVideoMatrix);
            draw(mOesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture, mVideoMatrix);
        } else {
            synchronized (this) {
                if (mBitmapChanged) {
                    mBitmapChanged = false;
                    if (mBitmap != null) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPicTexture);
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
                    }
                }
                if (mBitmap == null) {
                    return;
                }
            }
            draw(mPicProgram, GLES20.GL_TEXTURE_2D, mPicTexture, mPicMatrix);
        }
    }

    private void draw(int program, int target, int texture, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false,
                texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0,
                m3Dmode ? mTexLeft : mTexFull);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static void setupTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int program(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer buffer(float[] data) {
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data).position(0);
        return fb;
    }
}
