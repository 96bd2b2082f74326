/*
 * Builds a 1920×1080 landscape scene from snowCount point emitters that all draw the single
 * snow.png region. Each emitter sits at a seeded random point whose y is never positive. Every
 * emitter gets the same initializers and modifiers, so only its spread point differs.
 */
package app.cover;

import app.anim.AccelerationAction;
import app.anim.GravityAction;
import app.anim.PositionAction;
import app.anim.RotationAction;
import app.anim.SizeAction;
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
import spread.RandomEllipsePoint;
import android.content.Context;

import java.util.Random;

public class SnowScene extends AndengineScene {
    private BitmapTexture snowTexture;
    private ImageRegion snowRegion;
    private int width = 1920;
    private int height = 1080;
    /**
     * Number of emitters buildScene creates; zero leaves a scene with only the transparent
     * background.
     */
    private int snowCount = 10;
    /**
     * Rewritten on each pass of the loop; after buildScene returns, they hold the last emitter's
     * point.
     */
    float spawnX = 0.0f;
    float spawnY = 0.0f;
    private Camera camera;

    public SnowScene(CoverWidget ownerWidget) {
        super(ownerWidget);
    }

    @Override
    public ScreenConfig createEngineConfig() {
        camera = new Camera(0.0f, 0.0f, (float) this.width, (float) this.height);

        return new ScreenConfig(true, Orientation.LANDSCAPE_FIXED, new RatioResolutionPolicy((float) this.width, (float) this.height), camera);
    }

    @Override
    protected void createResources() {
        Context context = getAppContext();
        TextureFactory.setBasePath("");
        // One 816×1080 texture is loaded from snow.png, and every emitter shares its region.
        this.snowTexture = new BitmapTexture(getVertexManager(), 816, 1080, TextureOptions.DEFAULT);
        this.snowRegion = TextureFactory.createRegion(this.snowTexture, context, "snow.png", 0, 0);
        this.snowTexture.load();

    }

    @Override
    protected Scene buildScene() {
        this.engine.setFrameListener(new FpsCounter());
        Scene scene = new Scene();
        // A fixed seed means the twenty nextFloat calls give the same ten points on every build.
        Random rand = new Random(1234567890);
        for (int i = 0; i < this.snowCount; i++) {
            // x = nextFloat × 1920 − 150 lies in [-150, 1770); for example, 0.5 gives 810.
            spawnX = (rand.nextFloat() * ((float) width) - 150);
            // The negation puts y in (-540, 0]; for example, 0.5 gives -270.
            spawnY = (-rand.nextFloat() * ((float) height)) / 2.0f;
            RandomEllipsePoint EllPoint = new RandomEllipsePoint(spawnX, spawnY, 10.0f);
            ParticleEmitter pointEmitter = new PointEmitter(EllPoint, 0.2f, 0.7f, 5, snowRegion, getShaderManager());
            pointEmitter.addInitializer(new PositionAction(770, 1));
            pointEmitter.addInitializer(new AccelerationAction((float) 0, (float) 0, (float) 0, 65.f));
            pointEmitter.addInitializer(new VelocityAction((float) 0, 50.f));
            pointEmitter.addInitializer(new RotationAction(0.f, 360.f));
            pointEmitter.addInitializer(new LifetimeInitializer(10f));
            pointEmitter.addInitializer(new SizeAction(0.0f, 0.5f));
            pointEmitter.addInitializer(new GravityAction());
            pointEmitter.addModifier(new ScaleModifier((float) 0, 5.f, 1.0f, 1.0f));
            // The three alpha modifiers take argument ranges 0–1, 2–3 and 4–5, with values rising
            // from 0.2 to 1.0 across them.
            pointEmitter.addModifier(new AlphaModifier((float) 0, 1.f, 0.2f, 0.5f));
            pointEmitter.addModifier(new AlphaModifier(2.f, 3.f, 0.6f, 0.8f));
            pointEmitter.addModifier(new AlphaModifier(4.f, 5.f, 0.8f, 1.0f));
            pointEmitter.addModifier(new RotationModifier((float) 0, 10.f, (float) 0, 360.f));
            scene.attach(pointEmitter);
        }
        // A fully transparent background lets only the particles cover the views beneath the
        // surface.
        scene.getBackground().setColor(0.0f, 0.0f, 0.0f, 0.0f);
        return scene;

    }

}
