/*
 * Builds a 1920×1080 landscape scene with two point emitters whose particles use the shuye1.png
 * and shuye2.png regions. Both emitters start from fixed points outside the camera area.
 * createResources must load both textures before buildScene, because buildScene passes their
 * regions to the emitters.
 */
package app.cover;

import app.anim.AccelerationAction;
import app.anim.GravityAction;
import app.anim.PositionAction;
import app.anim.RotationAction;
import app.anim.VelocityAction;
import app.cover2.CoverWidget;
import fps.FpsCounter;
import org.andengine.engine.camera.Camera;
import app.bitmap.BitmapTexture;
import app.bitmap.TextureFactory;
import app.graphics.TextureOptions;
import app.modifier.AlphaModifier;
import app.modifier.LifetimeInitializer;
import app.modifier.RotationModifier;
import app.modifier.ScaleModifier;
import app.particle.ParticleEmitter;
import app.particle.PointEmitter;
import app.region.ImageRegion;
import resolution.RatioResolutionPolicy;
import app.scene.Scene;
import settings.Orientation;
import settings.ScreenConfig;
import spread.FixedPoint;
import android.content.Context;
import android.opengl.GLES20;

public class ShuyeScene extends AndengineScene {
    private Camera bounds;
    private BitmapTexture shuyeTexture1, shuyeTexture2;
    private ImageRegion shuyeRegion1, shuyeRegion2;
    private int width = 1920;
    private int height = 1080;

    public ShuyeScene(CoverWidget ownerWidget) {
        super(ownerWidget);
    }

    @Override
    public settings.ScreenConfig createEngineConfig() {
        // Created during doPrepare and passed into the ScreenConfig, so the camera spans the same
        // 1920×1080 area as the resolution policy.
        bounds = new Camera(0.0f, 0.0f, (float) width, (float) height);
        return new ScreenConfig(true, Orientation.LANDSCAPE_FIXED, new RatioResolutionPolicy((float) width, (float) height), bounds);
    }

    @Override
    protected void createResources() {
        Context context = getAppContext();
        TextureFactory.setBasePath("");
        // Each texture gets fixed pixel dimensions, then its region is created from the named
        // asset at offset 0,0, and then the texture is loaded.
        shuyeTexture1 = new BitmapTexture(getVertexManager(), 176, 106, TextureOptions.DEFAULT);
        shuyeRegion1 = TextureFactory.createRegion(shuyeTexture1, context, "shuye1.png", 0, 0);
        shuyeTexture1.load();
        shuyeTexture2 = new BitmapTexture(getVertexManager(), 251, 139, TextureOptions.DEFAULT);
        shuyeRegion2 = TextureFactory.createRegion(shuyeTexture2, context, "shuye2.png", 0, 0);
        shuyeTexture2.load();
    }


    @Override
    protected Scene buildScene() {
        engine.setFrameListener(new FpsCounter());
        Scene scene = new Scene();

        // The point is (2050, -360): 130 px past the right edge of the 1920-wide area and at a
        // negative y, so it lies outside the camera's 0..1920 by 0..1080 range.
        FixedPoint pointSpread = new FixedPoint((float) (width + 130), -360f);
        // Compared with the second emitter, this one uses 0.3f and 30 instead of 0.6f and 300,
        // different first two velocity arguments, and the other region.
        ParticleEmitter pointEmitter = new PointEmitter(pointSpread, 0.3f, 2.0f, 30, shuyeRegion1, getShaderManager());
        pointEmitter.addInitializer(new PositionAction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE));
        pointEmitter.addInitializer(new AccelerationAction(-30f, -45f, -30f, -65f));
        pointEmitter.addInitializer(new VelocityAction(-90f, -60f, 40f, 60f));
        pointEmitter.addInitializer(new RotationAction(0f, 360f));
        pointEmitter.addInitializer(new LifetimeInitializer(10.0f));
        pointEmitter.addInitializer(new GravityAction());
        pointEmitter.addModifier(new ScaleModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter.addModifier(new AlphaModifier(0.0f, 6f, 1.0f, 1.0f));
        // The two rotation modifiers share the boundary value 3f, and 60f ends the first one's
        // arguments and begins the second's.
        pointEmitter.addModifier(new RotationModifier(0f, 3f, 0f, 60f));
        pointEmitter.addModifier(new RotationModifier(3f, 10f, 60f, 330f));
        scene.attach(pointEmitter);

        // The point is (2120, -200): further right than the first emitter's point and with a
        // smaller negative y.
        FixedPoint pointSpread2 = new FixedPoint((float) (width + 200), -200f);
        ParticleEmitter pointEmitter2 = new PointEmitter(pointSpread2, 0.6f, 2.0f, 300, shuyeRegion2, getShaderManager());
        pointEmitter2.addInitializer(new PositionAction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE));
        pointEmitter2.addInitializer(new AccelerationAction(-30f, -45f, -30f, -65f));
        pointEmitter2.addInitializer(new VelocityAction(-60f, -20f, 40f, 60f));
        pointEmitter2.addInitializer(new RotationAction(0f, 360f));
        pointEmitter2.addInitializer(new LifetimeInitializer(10.0f));
        pointEmitter2.addInitializer(new GravityAction());
        pointEmitter2.addModifier(new ScaleModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter2.addModifier(new AlphaModifier(0.0f, 6f, 1.0f, 1.0f));
        pointEmitter2.addModifier(new RotationModifier(0f, 3f, 0f, 60f));
        pointEmitter2.addModifier(new RotationModifier(3f, 10f, 60f, 330f));
        scene.attach(pointEmitter2);

        // A fully transparent background lets only the particles cover the views beneath the
        // surface.
        scene.getBackground().setColor(0.0f, 0.0f, 0.0f, 0.0f);
        return scene;
    }
}
