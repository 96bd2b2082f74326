/*
 * Draws each video frame from a SurfaceTexture into the GL view by laying the frame's left and
 * right halves over each other with additive blending. onSurfaceCreated builds two programs that
 * share one vertex shader and differ in fragment shader, then creates the external texture and
 * SurfaceTexture and hands a Surface for it to the surface listener. The frame producer calls
 * onFrameAvailable, which sets frameAvailable and fires the frame listener once. The GL thread's
 * onDrawFrame latches the newest image under the same lock and draws both halves. Both setters
 * must be called before the GL surface is created, since createSurfaceTexture calls the surface
 * listener directly.
 */
package ashy.earl.player_normal.items.alpha;

import gl.GlUtil;
import com.dorsazo.player.base.app.AppContext;
import shader.ShaderSources;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TextureRenderer implements GLTextureView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public interface SurfaceListener {
        void onSurface(Surface surface);
    }

    public interface FrameListener {
        void onFrame();
    }

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five 4-byte floats (X, Y, Z, U, V), giving 20 bytes. The UV offset of 3
     * counts floats, because it is applied as a FloatBuffer position rather than a byte offset.
     */
    private static final int QUAD_VERTICE_STRIDE = 20;
    private static final int QUAD_POSITION_OFFSET = 0;
    private static final int QUAD_UV_OFFSET = 3;

    /**
     * An external OES texture, the kind a SurfaceTexture fills with decoded frames.
     */
    private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    private FloatBuffer quadBuffer;
    private FloatBuffer flippedQuadBuffer;

    /**
     * Covers the whole viewport but samples U from 0.5 to 1, the right half of each frame.
     */
    private final float[] flippedQuadVertices = new float[]{
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.5f, 0f,
            1.0f, -1.0f, 0, 1f, 0f,
            -1.0f, 1.0f, 0, 0.5f, 1f,
            1.0f, 1.0f, 0, 1f, 1f,
    };
    /**
     * The same full-viewport quad, sampling U from 0 to 0.5, the left half.
     */
    private final float[] quadVertices = new float[]{
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0f, 0f,
            1.0f, -1.0f, 0, 0.5f, 0f,
            -1.0f, 1.0f, 0, 0f, 1f,
            1.0f, 1.0f, 0, 0.5f, 1f,
    };

    private float[] mvpMatrix = new float[16];
    /**
     * The texture transform reported by the SurfaceTexture, shared by both programs. It is the
     * identity until onDrawFrame latches the first frame.
     */
    private float[] stMatrix = new float[16];

    private int programMain;
    private int positionHandleMain;
    private int texCoordHandleMain;
    private int mvpHandleMain;
    private int stHandleMain;

    private int programAlt;
    private int positionHandleAlt;
    private int texCoordHandleAlt;
    private int mvpHandleAlt;
    private int stHandleAlt;

    private int textureId;
    private SurfaceTexture surfaceTexture;

    /**
     * Guarded by this. onFrameAvailable sets it, and the GL thread clears it after updateTexImage.
     */
    private boolean frameAvailable = false;

    private SurfaceListener surfaceListener;
    private FrameListener frameListener;

    public TextureRenderer() {
        // GLES client-side vertex pointers need direct buffers in native byte order. Each buffer
        // is rewound to 0 after filling.
        quadBuffer = ByteBuffer.allocateDirect(quadVertices.length
                * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadBuffer.put(quadVertices).position(0);
        flippedQuadBuffer = ByteBuffer.allocateDirect(flippedQuadVertices.length
                * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flippedQuadBuffer.put(flippedQuadVertices).position(0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    // Draws the right half of the video frame with the alternate program.
    private void drawFlipped() {

        GLES20.glUseProgram(programAlt);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // Setting the buffer's position before each pointer call picks where GL starts reading:
        // float 0 for XYZ, float 3 for UV, each stepping by the 20-byte stride.
        flippedQuadBuffer.position(QUAD_POSITION_OFFSET);
        GLES20.glVertexAttribPointer(positionHandleAlt, 3, GLES20.GL_FLOAT, false,
                QUAD_VERTICE_STRIDE, flippedQuadBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionHandleAlt);
        GlUtil.checkGlError("glEnableVertexAttribArray aPositionHandle");
        flippedQuadBuffer.position(QUAD_UV_OFFSET);
        GLES20.glVertexAttribPointer(texCoordHandleAlt, 2, GLES20.GL_FLOAT, false,
                QUAD_VERTICE_STRIDE, flippedQuadBuffer);
        GlUtil.checkGlError("glVertexAttribPointer aTextureHandle");
        GLES20.glEnableVertexAttribArray(texCoordHandleAlt);
        GlUtil.checkGlError("glEnableVertexAttribArray aTextureHandle");
        // An identity MVP draws the quad straight onto the full viewport.
        Matrix.setIdentityM(mvpMatrix, 0);

        GLES20.glUniformMatrix4fv(mvpHandleAlt, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stHandleAlt, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
    }

    // Draws the left half of the video frame with the main program.
    private void drawNormal() {

        GLES20.glUseProgram(programMain);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // Mirrors drawFlipped, with the left-half quad and the main program's handles.
        quadBuffer.position(QUAD_POSITION_OFFSET);
        GLES20.glVertexAttribPointer(positionHandleMain, 3, GLES20.GL_FLOAT, false,
                QUAD_VERTICE_STRIDE, quadBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionHandleMain);
        GlUtil.checkGlError("glEnableVertexAttribArray aPositionHandle");
        quadBuffer.position(QUAD_UV_OFFSET);
        GLES20.glVertexAttribPointer(texCoordHandleMain, 2, GLES20.GL_FLOAT, false,
                QUAD_VERTICE_STRIDE, quadBuffer);
        GlUtil.checkGlError("glVertexAttribPointer aTextureHandle");
        GLES20.glEnableVertexAttribArray(texCoordHandleMain);
        GlUtil.checkGlError("glEnableVertexAttribArray aTextureHandle");
        Matrix.setIdentityM(mvpMatrix, 0);


        GLES20.glUniformMatrix4fv(mvpHandleMain, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stHandleMain, 1, false, stMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
    }

    /**
     * Must run on the GL thread with a current context, since it generates the texture. A
     * SurfaceTexture from an earlier context is released before it is replaced. Resetting
     * frameAvailable stops a stale flag from driving updateTexImage on the new texture.
     */
    private void createSurfaceTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(textureTarget, textureId);
        GlUtil.checkGlError("glBindTexture textureID");

        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        surfaceListener.onSurface(surface);

        synchronized (this) {
            frameAvailable = false;
        }
    }


    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        synchronized (this) {
            if (frameAvailable) {
                // Only the newest image is latched; frames that arrive between draws collapse into
                // one updateTexImage. With no new frame, the previous texture contents are drawn
                // again.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                frameAvailable = false;
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE, ONE blending adds the second draw's colour and alpha to the first's, so the two
        // halves combine per pixel into one image.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glClearColor(0, 0, 0, 0);

        drawNormal();
        drawFlipped();

        // Blocks until GL has completed the draws before the method returns.
        GLES20.glFinish();
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
        if (frameListener!=null)
        {
            frameListener.onFrame();
            frameListener = null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Both shader sources are adapted to AppContext's shader profile before compiling. A
        // missing attribute or uniform throws. A program id of 0 returns early, before
        // createSurfaceTexture, so no Surface is reported in that case.
        String vertexShaderSource = ShaderSources.VERTEX_SHADER;
        String fragmentShaderSource = ShaderSources.FRAGMENT_SHADER_MAIN;
        vertexShaderSource = GlUtil.adaptShader(vertexShaderSource, AppContext.shaderProfile() );
        fragmentShaderSource = GlUtil.adaptShader(fragmentShaderSource, AppContext.shaderProfile());

        programMain = GlUtil.createProgram(vertexShaderSource,fragmentShaderSource);
        if (programMain == 0) return;
        positionHandleMain = GLES20.glGetAttribLocation(programMain, "aPosition");
        GlUtil.checkGlError("glGetAttribLocation aPosition");
        if (positionHandleMain == -1) throw new RuntimeException("Could not get attrib location for aPosition");

        texCoordHandleMain = GLES20.glGetAttribLocation(programMain, "aTextureCoord");
        GlUtil.checkGlError("glGetAttribLocation aTextureCoord");
        if (texCoordHandleMain == -1) throw new RuntimeException("Could not get attrib location for aTextureCoord");

        mvpHandleMain = GLES20.glGetUniformLocation(programMain, "uMVPMatrix");
        GlUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (mvpHandleMain == -1) throw new RuntimeException("Could not get attrib location for uMVPMatrix");

        stHandleMain = GLES20.glGetUniformLocation(programMain, "uSTMatrix");
        GlUtil.checkGlError("glGetUniformLocation uSTMatrix");
        if (stHandleMain == -1) throw new RuntimeException("Could not get attrib location for uSTMatrix");


        // The same lookups are repeated for the alternate program, which uses the other fragment
        // shader.
        vertexShaderSource = ShaderSources.VERTEX_SHADER;
        fragmentShaderSource = ShaderSources.FRAGMENT_SHADER_ALT;
        vertexShaderSource = GlUtil.adaptShader(vertexShaderSource, AppContext.shaderProfile() );
        fragmentShaderSource = GlUtil.adaptShader(fragmentShaderSource, AppContext.shaderProfile());

        programAlt = GlUtil.createProgram(vertexShaderSource,fragmentShaderSource);
        if (programAlt == 0) return;
        positionHandleAlt = GLES20.glGetAttribLocation(programAlt, "aPosition");
        GlUtil.checkGlError("glGetAttribLocation aPosition");
        if (positionHandleAlt == -1) throw new RuntimeException("Could not get attrib location for aPosition");

        texCoordHandleAlt = GLES20.glGetAttribLocation(programAlt, "aTextureCoord");
        GlUtil.checkGlError("glGetAttribLocation aTextureCoord");
        if (texCoordHandleAlt == -1) throw new RuntimeException("Could not get attrib location for aTextureCoord");

        mvpHandleAlt = GLES20.glGetUniformLocation(programAlt, "uMVPMatrix");
        GlUtil.checkGlError("glGetUniformLocation uMVPMatrix");
        if (mvpHandleAlt == -1) throw new RuntimeException("Could not get attrib location for uMVPMatrix");

        stHandleAlt =  GLES20.glGetUniformLocation(programAlt, "uSTMatrix");
        GlUtil.checkGlError("glGetUniformLocation uSTMatrix");
        if (stHandleAlt == -1) throw new RuntimeException("Could not get attrib location for uSTMatrix");


        // Created last, so a Surface is only handed out once both programs and their handles are
        // ready.
        createSurfaceTexture();
    }
}
