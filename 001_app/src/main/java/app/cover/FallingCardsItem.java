package app.cover;

import android.content.Context;

import app.cover2.CoverWidget;

import java.util.Random;

public class FallingCardsItem extends AndengineScene {

	private oa.a_2 mGraphicsTexture1;
	private sa.b_2 mCard1;
	private oa.a_2 mGraphicsTexture2;
	private sa.b_2 mCard2;
	private oa.a_2 mGraphicsTexture3;
	private sa.b_2 mCard3;
	private oa.a_2 mGraphicsTexture4;
	private sa.b_2 mCard4;
	private oa.a_2 mGraphicsTexture5;
	private sa.b_2 mCard5;
	
	private M9.a_2 sceneBounds;

	private int scene_width = 1920;
	private int scene_height = 1080;
	private int COUNT = 3;

	public FallingCardsItem(CoverWidget data) {
		super(data);
	}

	@Override
	public R9.b_2 createEngineConfig() {
		int width = scene_width;
		int height = scene_height;
		sceneBounds = new M9.a_2(0, 0, width, height);
		return new R9.b_2(true, R9.e_2.LANDSCAPE_FIXED, new S9.c_2(width, height),
				sceneBounds);

	}
	float xPos = 0;
	float yPos = 0;
	
	@Override
	protected void createResources() {
		Context context = getAppContext();

		oa.b_2.e("");

		mGraphicsTexture1 = new oa.a_2(getVertexManager(), 72, 69, ma.f_2.n);
		mCard1 = oa.b_2.a(mGraphicsTexture1, context, "zhipian1.png", 0, 0);
		mGraphicsTexture1.m();

		mGraphicsTexture2 = new oa.a_2(getVertexManager(), 121, 84, ma.f_2.n);
		mCard2 = oa.b_2.a(mGraphicsTexture2, context, "zhipian2.png", 0, 0);
		mGraphicsTexture2.m();

		mGraphicsTexture3 = new oa.a_2(getVertexManager(), 83, 58, ma.f_2.n);
		mCard3 = oa.b_2.a(mGraphicsTexture3, context, "zhipian3.png", 0, 0);
		mGraphicsTexture3.m();

		mGraphicsTexture4 = new oa.a_2(getVertexManager(), 72, 64, ma.f_2.n);
		mCard4 = oa.b_2.a(mGraphicsTexture4, context, "zhipian4.png", 0, 0);
		mGraphicsTexture4.m();

		mGraphicsTexture5 = new oa.a_2(getVertexManager(), 94, 70, ma.f_2.n);
		mCard5 = oa.b_2.a(mGraphicsTexture5, context, "zhipian5.png", 0, 0);
		mGraphicsTexture5.m();

	}

	@Override
	protected Y9.c_2 buildScene() {
		engine.x(new da.c_2());

		Y9.c_2 rec = new Y9.c_2();

		int timeLen = 100; 

		int widthTemp = 770;
		Random random = new Random(1234567890);
		for (int i = 0; i < COUNT; ++i) {
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			V9.e_2 shape1 = new V9.e_2(xPos, yPos);
			U9.b_2 fountain1 = new U9.c_2(shape1, 0.1f, 1f, timeLen, mCard1, getShaderManager());
			fountain1.k0(new W9.d_2(widthTemp, 1));
			fountain1.k0(new W9.i_2(-60f, 65f, -30f, 65f));
			fountain1.k0(new W9.a_2(-10f, 50f));
			fountain1.k0(new W9.a_2(0f, 10f, 40f, 60f));
			fountain1.k0(new X9.d_2(15.0f));
			fountain1.k0(new W9.e_2());
			fountain1.l0(new X9.g_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain1.l0(new X9.a_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain1.l0(new X9.f_2(0.0f, 10.0f, 0.0f, 360.0f));
			rec.U(fountain1);
			
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			V9.e_2 shape2 = new V9.e_2(xPos, yPos);
			U9.b_2 fountain2 = new U9.c_2(shape2, 0.1f,1f, timeLen, mCard2, getShaderManager());
			fountain2.k0(new W9.d_2(widthTemp, 1));
			fountain2.k0(new W9.i_2(-60f, 65f, -30f, 65f));
			fountain2.k0(new W9.a_2(-10f, 50f));
			fountain2.k0(new W9.a_2(0f, 10f, 40f, 60f));
			fountain2.k0(new X9.d_2(15.0f));
			fountain2.k0(new W9.e_2());
			fountain2.l0(new X9.g_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain2.l0(new X9.a_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain2.l0(new X9.f_2(0.0f, 10.0f, 0.0f, 360.0f));
			rec.U(fountain2);

			xPos = (random.nextFloat() * scene_width / 2) - 50;
			yPos = -random.nextFloat() * scene_height;
			V9.e_2 shape3 = new V9.e_2(xPos, yPos);
			U9.b_2 fountain3 = new U9.c_2(shape3, 0.1f, 1f, timeLen, mCard3, getShaderManager());
			fountain3.k0(new W9.d_2(widthTemp, 1));
			fountain3.k0(new W9.i_2(-60f, 65f, -30f, 65f));
			fountain3.k0(new W9.a_2(-10f, 50f));
			fountain3.k0(new W9.a_2(0f, 10f, 40f, 60f));
			fountain3.k0(new X9.d_2(15.0f));
			fountain3.k0(new W9.e_2());
			fountain3.l0(new X9.g_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain3.l0(new X9.a_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain3.l0(new X9.f_2(0.0f, 10.0f, 0.0f, 360.0f));
			rec.U(fountain3);
			
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			V9.e_2 shape4 = new V9.e_2(xPos, yPos);
			U9.b_2 fountain4 = new U9.c_2(shape4, 0.1f, 1f, timeLen, mCard4, getShaderManager());
			fountain4.k0(new W9.d_2(widthTemp, 1));
			fountain4.k0(new W9.i_2(-60f, 65f, -30f, 65f));
			fountain4.k0(new W9.a_2(-10f, 50f));
			fountain4.k0(new W9.a_2(0f, 10f, 40f, 60f));
			fountain4.k0(new X9.d_2(15.0f));
			fountain4.k0(new W9.e_2());
			fountain4.l0(new X9.g_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain4.l0(new X9.a_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain4.l0(new X9.f_2(0.0f, 10.0f, 0.0f, 360.0f));
			rec.U(fountain4);
			
			xPos = random.nextFloat() * scene_width;
			yPos = -random.nextFloat() * scene_height;
			V9.e_2 shape5 = new V9.e_2(xPos, yPos);
			U9.b_2 fountain5 = new U9.c_2(shape5, 0.1f, 1f, timeLen, mCard5, getShaderManager());
			fountain5.k0(new W9.d_2(widthTemp, 1));
			fountain5.k0(new W9.i_2(-60f, 65f, -30f, 65f));
			fountain5.k0(new W9.a_2(-10f, 50f));
			fountain5.k0(new W9.a_2(0f, 10f, 40f, 60f));
			fountain5.k0(new X9.d_2(15.0f));
			fountain5.k0(new W9.e_2());
			fountain5.l0(new X9.g_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain5.l0(new X9.a_2(0.0f, 5.0f, 1.0f, 1.0f));
			fountain5.l0(new X9.f_2(0.0f, 10.0f, 0.0f, 360.0f));
			rec.U(fountain5);
		}

		rec.l0().H(0.0f, 0.0f, 0.0f, 0.0f);
		return rec;
	}
}
