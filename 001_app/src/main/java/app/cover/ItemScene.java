/*
 * Fills a 1920×1080 landscape scene with five point particle emitters, each drawing one of five
 * item textures. createResources loads the textures and their regions before buildScene runs, and
 * buildScene passes those regions to the emitters. A java.util.Random with a fixed seed places the
 * emitters, so every build puts them at the same spots, and spawnX and spawnY keep the last
 * position chosen.
 */
package app.cover;

import app.anim.AccelerationAction;
import app.anim.PositionAction;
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
import android.util.Log;

import java.util.Random;

public class ItemScene extends AndengineScene {
    /**
     * Camera covering the fixed 1920×1080 area; it is also handed to the ScreenConfig.
     */
    private Camera bounds;
    private BitmapTexture itemTexture1, itemTexture2, itemTexture3, itemTexture4, itemTexture5;
    private ImageRegion itemRegion1, itemRegion2, itemRegion3, itemRegion4, itemRegion5;
    /**
     * Virtual size used for the camera, the resolution policy and the spawn ranges, independent of
     * the device's pixel size.
     */
    private int width = 1920;
    private int height = 1080;

    /**
     * Overwritten for each emitter in buildScene; after it returns, they hold the fifth emitter's
     * position.
     */
    float spawnX = 0.0f;
    float spawnY = 0.0f;

    public ItemScene(CoverWidget ownerWidget) {
        super(ownerWidget);
    }

    @Override
    public settings.ScreenConfig createEngineConfig() {
        // doPrepare calls this before the engine exists, so the camera is ready when the
        // ScreenConfig is built.
        bounds = new Camera(0.0f, 0.0f, (float) width, (float) height);
        return new ScreenConfig(true, Orientation.LANDSCAPE_FIXED, new RatioResolutionPolicy((float) width, (float) height), bounds);
    }

    @Override
    protected void createResources() {
        Context context = getAppContext();
        TextureFactory.setBasePath("");
        // Each block gives the texture fixed pixel dimensions, creates its region at offset 0,0
        // and then loads it. The five blocks differ only in size and in the fields they fill.
        itemTexture1 = new BitmapTexture(getVertexManager(), 202, 362, TextureOptions.DEFAULT);
        itemRegion1 = TextureFactory.createRegion(itemTexture1, context, "", 0, 0);
        itemTexture1.load();
        itemTexture2 = new BitmapTexture(getVertexManager(), 177, 345, TextureOptions.DEFAULT);
        itemRegion2 = TextureFactory.createRegion(itemTexture2, context, "", 0, 0);
        itemTexture2.load();
        itemTexture3 = new BitmapTexture(getVertexManager(), 160, 326, TextureOptions.DEFAULT);
        itemRegion3 = TextureFactory.createRegion(itemTexture3, context, "", 0, 0);
        itemTexture3.load();
        itemTexture4 = new BitmapTexture(getVertexManager(), 242, 315, TextureOptions.DEFAULT);
        itemRegion4 = TextureFactory.createRegion(itemTexture4, context, "", 0, 0);
        itemTexture4.load();
        itemTexture5 = new BitmapTexture(getVertexManager(), 164, 272, TextureOptions.DEFAULT);
        itemRegion5 = TextureFactory.createRegion(itemTexture5, context, "", 0, 0);
        itemTexture5.load();
    }


    @Override
    protected Scene buildScene() {
        engine.setFrameListener(new FpsCounter());
        Scene scene = new Scene();
        // A fixed seed gives the same sequence, so the ten nextFloat calls below produce identical
        // positions on every build.
        Random rand = new Random(1234567890L);//用random跟位置

        // nextFloat lies in [0, 1), so x falls in [-200, 1720) and y in [500, 1580). The point can
        // therefore start outside the 1920×1080 area.
        spawnX = ((rand.nextFloat() * width) - 200);
        spawnY = ((rand.nextFloat() * height) + 500);
        Log.d("TestItem", "" + spawnX + "" + spawnY);
        FixedPoint pointSpread1 = new FixedPoint(spawnX, spawnY);
        // All five emitters get the same constructor numbers; only the spread point and the region
        // differ.
        ParticleEmitter pointEmitter = new PointEmitter(pointSpread1, 0.1f, 0.3f, 100, itemRegion1, getShaderManager());
        pointEmitter.addInitializer(new PositionAction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE));
        pointEmitter.addInitializer(new AccelerationAction(-30f, 65f, -30f, -65f));
        // The last VelocityAction argument is the only one that changes between emitters: -200,
        // -160, -120, -150 and -130.
        pointEmitter.addInitializer(new VelocityAction(-20f, 10f, -40f, -200f));
        // The lifetime argument is 20 here and 15 for the other four emitters.
        pointEmitter.addInitializer(new LifetimeInitializer(20.0f));
        pointEmitter.addModifier(new ScaleModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter.addModifier(new AlphaModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter.addModifier(new RotationModifier(0f, 5f, 0f, 10f));
        // The second rotation modifier's first and third arguments repeat the first modifier's
        // second and fourth (5f and 10f).
        pointEmitter.addModifier(new RotationModifier(5f, 20f, 10f, -5f));
        scene.attach(pointEmitter);

        // Halving the width narrows x to [-100, 860), and y falls in [300, 1380).
        spawnX = ((rand.nextFloat() * width / 2) - 100);
        spawnY = ((rand.nextFloat() * height) + 300);
        Log.d("TestItem", "" + spawnX + "" + spawnY);
        FixedPoint pointSpread2 = new FixedPoint(spawnX, spawnY);
        ParticleEmitter pointEmitter2 = new PointEmitter(pointSpread2, 0.1f, 0.3f, 100, itemRegion2, getShaderManager());
        pointEmitter2.addInitializer(new PositionAction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE));
        pointEmitter2.addInitializer(new AccelerationAction(-30f, 65f, -30f, -65f));
        pointEmitter2.addInitializer(new VelocityAction(-20f, 10f, -40f, -160f));
        pointEmitter2.addInitializer(new LifetimeInitializer(15.0f));
        pointEmitter2.addModifier(new ScaleModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter2.addModifier(new AlphaModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter2.addModifier(new RotationModifier(0f, 2.0f, 0f, 10f));
        pointEmitter2.addModifier(new RotationModifier(2f, 10f, 10f, 0f));
        scene.attach(pointEmitter2);

        // x falls in [-50, 910) and y in [150, 1230).
        spawnX = ((rand.nextFloat() * width / 2) - 50);
        spawnY = ((rand.nextFloat() * height) + 150);
        Log.d("TestItem", "" + spawnX + "" + spawnY);
        FixedPoint pointSpread3 = new FixedPoint(spawnX, spawnY);
        ParticleEmitter pointEmitter3 = new PointEmitter(pointSpread3, 0.1f, 0.3f, 100, itemRegion3, getShaderManager());
        pointEmitter3.addInitializer(new PositionAction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE));
        pointEmitter3.addInitializer(new AccelerationAction(-30f, 65f, -30f, -65f));
        pointEmitter3.addInitializer(new VelocityAction(-20f, 10f, -40f, -120f));
        pointEmitter3.addInitializer(new LifetimeInitializer(15.0f));
        pointEmitter3.addModifier(new ScaleModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter3.addModifier(new AlphaModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter3.addModifier(new RotationModifier(0f, 2.0f, 0f, 15f));
        pointEmitter3.addModifier(new RotationModifier(2f, 10f, 15f, 0f));
        scene.attach(pointEmitter3);

        // x falls in [-200, 1720) and y in [250, 1330).
        spawnX = ((rand.nextFloat() * width) - 200);
        spawnY = ((rand.nextFloat() * height) + 250);
        Log.d("TestItem", "" + spawnX + "" + spawnY);
        FixedPoint pointSpread4 = new FixedPoint(spawnX, spawnY);
        ParticleEmitter pointEmitter4 = new PointEmitter(pointSpread4, 0.1f, 0.3f, 100, itemRegion4, getShaderManager());
        pointEmitter4.addInitializer(new PositionAction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE));
        pointEmitter4.addInitializer(new AccelerationAction(-30f, 65f, -30f, -65f));
        pointEmitter4.addInitializer(new VelocityAction(-20f, 10f, -40f, -150f));
        pointEmitter4.addInitializer(new LifetimeInitializer(15.0f));
        pointEmitter4.addModifier(new ScaleModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter4.addModifier(new AlphaModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter4.addModifier(new RotationModifier(0f, 2.0f, 0f, 10f));
        pointEmitter4.addModifier(new RotationModifier(2f, 10f, 10f, -5f));
        scene.attach(pointEmitter4);

        // x falls in [-300, 1620) and y in [400, 1480).
        spawnX = ((rand.nextFloat() * width) - 300);
        spawnY = ((rand.nextFloat() * height) + 400);
        Log.d("TestItem", "" + spawnX + "" + spawnY);
        FixedPoint pointSpread5 = new FixedPoint(spawnX, spawnY);
        ParticleEmitter pointEmitter5 = new PointEmitter(pointSpread5, 0.1f, 0.3f, 100, itemRegion5, getShaderManager());
        pointEmitter5.addInitializer(new PositionAction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE));
        pointEmitter5.addInitializer(new AccelerationAction(-30f, 65f, -30f, -65f));
        pointEmitter5.addInitializer(new VelocityAction(-20f, 10f, -40f, -130f));
        pointEmitter5.addInitializer(new LifetimeInitializer(15.0f));
        pointEmitter5.addModifier(new ScaleModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter5.addModifier(new AlphaModifier(0.0f, 5f, 1.0f, 1.0f));
        pointEmitter5.addModifier(new RotationModifier(0f, 2.0f, 0f, 10f));
        pointEmitter5.addModifier(new RotationModifier(2f, 10f, 10f, 0f));
        scene.attach(pointEmitter5);

        // Zero alpha keeps the background fully transparent, so only the particles cover what lies
        // beneath the surface.
        scene.getBackground().setColor(0.0f, 0.0f, 0.0f, 0.0f);
        return scene;
    }
}
