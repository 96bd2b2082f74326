/*
 * Renders an animated scene of falling card sprites on a fixed 1920 by 1080 camera.
 * createEngineConfig sets up the camera, createResources loads five card images into their own
 * textures, and buildScene attaches particle emitters that draw those regions, so the regions must
 * be loaded before the scene is built. Positions come from a Random with a fixed seed, so every
 * build places the emitters at the same points.
 */
package app.cover;

import android.content.Context;

import org.andengine.engine.camera.Camera;

import app.anim.AccelerationAction;
import app.anim.GravityAction;
import app.anim.PositionAction;
import app.anim.VelocityAction;
import app.bitmap.BitmapTexture;
import app.bitmap.TextureFactory;
import app.cover2.CoverWidget;
import app.graphics.TextureOptions;
import app.modifier.AlphaModifier;
import app.modifier.LifetimeInitializer;
import app.modifier.RotationModifier;
import app.modifier.ScaleModifier;
import app.particle.ParticleEmitter;
import app.particle.PointEmitter;
import app.region.ImageRegion;
import app.scene.Scene;
import fps.FpsCounter;
import resolution.RatioResolutionPolicy;
import settings.Orientation;
import settings.ScreenConfig;
import spread.FixedPoint;

import java.util.Random;

public class FallingCardsItem extends AndengineScene {

	/**
	 * One texture per card image, each sized to that image's pixel dimensions; the matching
	 * ImageRegion covers it from the origin.
	 */
	private BitmapTexture mGraphicsTexture1;
	private ImageRegion mCard1;
	private BitmapTexture mGraphicsTexture2;
	private ImageRegion mCard2;
	private BitmapTexture mGraphicsTexture3;
	private ImageRegion mCard3;
	private BitmapTexture mGraphicsTexture4;
	private ImageRegion mCard4;
	private BitmapTexture mGraphicsTexture5;
	private ImageRegion mCard5;
	
	/**
	 * Camera spanning the whole scene, created in createEngineConfig and passed into the engine
	 * config.
	 */
	private Camera sceneBounds;

	/**
	 * Scene size in camera units, also used as the range for placing emitters in buildScene.
	 */
	private int scene_width = 1920;
	private int scene_height = 1080;
	/**
	 * Number of loop passes, not emitters: each pass attaches five emitters, one per card, so 3
	 * gives 15 emitters and each card is drawn by three of them.
	 */
	private int COUNT = 3;

	public FallingCardsItem(CoverWidget data) {
		super(data);
	}

	@Override
	public ScreenConfig createEngineConfig() {
		int width = scene_width;
		int height = scene_height;
		sceneBounds = new Camera(0, 0, width, height);
		return new ScreenConfig(true, Orientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(width, height),
				sceneBounds);

	}
	/**
	 * Scratch coordinates reused for each emitter in buildScene; they keep the last values drawn.
	 */
	float xPos = 0;
	float yPos = 0;
	
	@Override
	protected void createResources() {
		Context context = getAppContext();

		TextureFactory.setBasePath("");

		// Texture width and height match the image, for example 72 by 69 for the first card;
		// region offset 0,0 puts the image at the texture's corner, and load follows region
		// creation.
		mGraphicsTexture1 = new BitmapTexture(getVertexManager(), 72, 69, TextureOptions.DEFAULT);
		mCard1 = TextureFactory.createRegion(mGraphicsTexture1, context, "zhipian1.png", 0, 0);
		mGraphicsTexture1.load();

		mGraphicsTexture2 = new BitmapTexture(getVertexManager(), 121, 84, TextureOptions.DEFAULT);
		mCard2 = TextureFactory.createRegion(mGraphicsTexture2, context, "zhipian2.png", 0, 0);
		mGraphicsTexture2.load();

		mGraphicsTexture3 = new BitmapTexture(getVertexManager(), 83, 58, TextureOptions.DEFAULT);
		mCard3 = TextureFactory.createRegion(mGraphicsTexture3, context, "zhipian3.png", 0, 0);
		mGraphicsTexture3.load();

		mGraphicsTexture4 = new BitmapTexture(getVertexManager(), 72, 64, TextureOptions.DEFAULT);
		mCard4 = TextureFactory.createRegion(mGraphicsTexture4, context, "zhipian4.png", 0, 0);
		mGraphicsTexture4.load();

		mGraphicsTexture5 = new BitmapTexture(getVertexManager(), 94, 70, TextureOptions.DEFAULT);
		mCard5 = TextureFactory.createRegion(mGraphicsTexture5, context, "zhipian5.png", 0, 0);
		mGraphicsTexture5.load();

	}

	@Override
	protected Scene buildScene() {
		// Attaches a frame counter to the engine as its frame listener.
		engine.setFrameListener(new FpsCounter());

		Scene rec = new Scene();

		int timeLen = 100; 

		int widthTemp = 770;
		// Fixed seed: the sequence of nextFloat values, and so every emitter position, repeats on
		// each build.
		Random random = new Random(1234567890);
		for (int i = 0; i < COUNT; ++i) {
			// x falls in [0, 1920) and y in (-1080, 0], so every start point is on the y=0 edge or
			// on its negative side.
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			FixedPoint shape1 = new FixedPoint(xPos, yPos);
			// Every emitter uses the same parameters, initializers and modifiers, differing only
			// in its point and card region, so a change to the motion must be repeated in all five
			// blocks.
			ParticleEmitter fountain1 = new PointEmitter(shape1, 0.1f, 1f, timeLen, mCard1, getShaderManager());
			fountain1.addInitializer(new PositionAction(widthTemp, 1));
			fountain1.addInitializer(new AccelerationAction(-60f, 65f, -30f, 65f));
			fountain1.addInitializer(new VelocityAction(-10f, 50f));
			fountain1.addInitializer(new VelocityAction(0f, 10f, 40f, 60f));
			fountain1.addInitializer(new LifetimeInitializer(15.0f));
			fountain1.addInitializer(new GravityAction());
			fountain1.addModifier(new ScaleModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain1.addModifier(new AlphaModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain1.addModifier(new RotationModifier(0.0f, 10.0f, 0.0f, 360.0f));
			rec.attach(fountain1);
			
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			FixedPoint shape2 = new FixedPoint(xPos, yPos);
			ParticleEmitter fountain2 = new PointEmitter(shape2, 0.1f,1f, timeLen, mCard2, getShaderManager());
			fountain2.addInitializer(new PositionAction(widthTemp, 1));
			fountain2.addInitializer(new AccelerationAction(-60f, 65f, -30f, 65f));
			fountain2.addInitializer(new VelocityAction(-10f, 50f));
			fountain2.addInitializer(new VelocityAction(0f, 10f, 40f, 60f));
			fountain2.addInitializer(new LifetimeInitializer(15.0f));
			fountain2.addInitializer(new GravityAction());
			fountain2.addModifier(new ScaleModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain2.addModifier(new AlphaModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain2.addModifier(new RotationModifier(0.0f, 10.0f, 0.0f, 360.0f));
			rec.attach(fountain2);

			// The third card is limited to the left half and shifted by 50: a draw of 0.5 gives
			// 0.5 * 1920 / 2 - 50 = 430, and the full range is [-50, 910).
			xPos = (random.nextFloat() * scene_width / 2) - 50;
			yPos = -random.nextFloat() * scene_height;
			FixedPoint shape3 = new FixedPoint(xPos, yPos);
			ParticleEmitter fountain3 = new PointEmitter(shape3, 0.1f, 1f, timeLen, mCard3, getShaderManager());
			fountain3.addInitializer(new PositionAction(widthTemp, 1));
			fountain3.addInitializer(new AccelerationAction(-60f, 65f, -30f, 65f));
			fountain3.addInitializer(new VelocityAction(-10f, 50f));
			fountain3.addInitializer(new VelocityAction(0f, 10f, 40f, 60f));
			fountain3.addInitializer(new LifetimeInitializer(15.0f));
			fountain3.addInitializer(new GravityAction());
			fountain3.addModifier(new ScaleModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain3.addModifier(new AlphaModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain3.addModifier(new RotationModifier(0.0f, 10.0f, 0.0f, 360.0f));
			rec.attach(fountain3);
			
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			FixedPoint shape4 = new FixedPoint(xPos, yPos);
			ParticleEmitter fountain4 = new PointEmitter(shape4, 0.1f, 1f, timeLen, mCard4, getShaderManager());
			fountain4.addInitializer(new PositionAction(widthTemp, 1));
			fountain4.addInitializer(new AccelerationAction(-60f, 65f, -30f, 65f));
			fountain4.addInitializer(new VelocityAction(-10f, 50f));
			fountain4.addInitializer(new VelocityAction(0f, 10f, 40f, 60f));
			fountain4.addInitializer(new LifetimeInitializer(15.0f));
			fountain4.addInitializer(new GravityAction());
			fountain4.addModifier(new ScaleModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain4.addModifier(new AlphaModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain4.addModifier(new RotationModifier(0.0f, 10.0f, 0.0f, 360.0f));
			rec.attach(fountain4);
			
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			FixedPoint shape5 = new FixedPoint(xPos, yPos);
			ParticleEmitter fountain5 = new PointEmitter(shape5, 0.1f, 1f, timeLen, mCard5, getShaderManager());
			fountain5.addInitializer(new PositionAction(widthTemp, 1));
			fountain5.addInitializer(new AccelerationAction(-60f, 65f, -30f, 65f));
			fountain5.addInitializer(new VelocityAction(-10f, 50f));
			fountain5.addInitializer(new VelocityAction(0f, 10f, 40f, 60f));
			fountain5.addInitializer(new LifetimeInitializer(15.0f));
			fountain5.addInitializer(new GravityAction());
			fountain5.addModifier(new ScaleModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain5.addModifier(new AlphaModifier(0.0f, 5.0f, 1.0f, 1.0f));
			fountain5.addModifier(new RotationModifier(0.0f, 10.0f, 0.0f, 360.0f));
			rec.attach(fountain5);
		}

		// All four color components are zero; the scene is returned with no other background set.
		rec.getBackground().setColor(0.0f, 0.0f, 0.0f, 0.0f);
		return rec;
	}
}
