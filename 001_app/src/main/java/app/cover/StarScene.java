/*
 * Builds a 1920×1080 landscape scene from starCount point emitters that all draw the star.png
 * region. They use the same seed and position formulas as SnowScene, so the emitters sit at the
 * same points, with a smaller spread radius. createResources must load the texture before
 * buildScene uses its region.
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
import app.modifier.LifetimeInitializer;
import app.modifier.RotationModifier;
import app.modifier.ScaleModifier;
import app.modifier.AlphaModifier;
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

public class StarScene extends AndengineScene {
    private BitmapTexture starTexture;
    private ImageRegion starRegion;
    private int width = 1920;
    private int height = 1080;
    /**
     * Number of emitters buildScene creates; zero leaves only the transparent background.
     */
    private int starCount = 10;
    private Camera camera;

    public StarScene(CoverWidget ownerWidget) {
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

        // One 134×134 texture is loaded from star.png, and every emitter shares its region.
        this.starTexture = new BitmapTexture(getVertexManager(), 134, 134, TextureOptions.DEFAULT);
        this.starRegion = TextureFactory.createRegion(this.starTexture, context, "star.png", 0, 0);
        this.starTexture.load();
    }

    @Override
    protected Scene buildScene() {
        float randomX;
        float randomY;
        this.engine.setFrameListener(new FpsCounter());

        Scene scene = new Scene();

        // A fixed seed means every build produces the same ten points.
        Random rand = new Random(1234567890);
        for (int i = 0; i < this.starCount; i++) {
            // x lies in [-150, 1770) and y in (-540, 0]; for example, nextFloat values of 0.25 and
            // 0.5 give 330 and -270.
            randomX = (rand.nextFloat() * ((float) this.width)) - 150.0f;
            randomY = (-rand.nextFloat() * ((float) this.height)) / 2.0f;
            RandomEllipsePoint EllPoint = new RandomEllipsePoint(randomX, randomY, 5.0f);
            // Each emitter passes 1.0f, 1.5f and 7, where SnowScene passes 0.2f, 0.7f and 5.
            ParticleEmitter pointEmitter = new PointEmitter(EllPoint, 1.0f, 1.5f, 7, this.starRegion, getShaderManager());
            pointEmitter.addInitializer(new PositionAction(770, 1));
            pointEmitter.addInitializer(new AccelerationAction(-20f, 20f, -30f, 65f));
            pointEmitter.addInitializer(new VelocityAction((float) 3, 50f));
            pointEmitter.addInitializer(new RotationAction(0f, 360f));
            pointEmitter.addInitializer(new LifetimeInitializer(5.0f));
            pointEmitter.addInitializer(new GravityAction());
            // Unlike the other scenes, the scale and first alpha arguments start at 0. The second
            // alpha modifier's values go from 1.0 back to 0.0.
            pointEmitter.addModifier(new ScaleModifier(0.0f, 5f, 0.0f, 0.5f));
            pointEmitter.addModifier(new AlphaModifier(0.0f, 1.5f, 0.0f, 1.0f));
            pointEmitter.addModifier(new AlphaModifier(2.0f, 5f, 1.0f, 0.0f));
            pointEmitter.addModifier(new RotationModifier(0f, 10f, 0f, 360f));
            scene.attach(pointEmitter);
        }

        // Transparent, like the other scenes, so only the particles show over the views beneath.
        scene.getBackground().setColor(0.0f, 0.0f, 0.0f, 0.0f);


        return scene;
    }
}
