package com.android.kdxmediaplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;

import com.android.kdxmediaplayer.ICallback;
import com.android.kdxmediaplayer.IkdxPlayerService;
import com.android.kdxmediaplayerservice.utils.GLRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KdxPlayerServiceTest {

    static final String VIDEO = "/sdcard/clip.mp4";

    /** A client's callback; records what the service sends. */
    static class Recorder extends ICallback.Stub {
        final List<String> results = new ArrayList<>();

        @Override
        public void callBack(String result) {
            results.add(result);
        }
    }

    IkdxPlayerService service;
    Recorder callback = new Recorder();

    @Before
    public void setUp() throws Exception {
        // the view's Messenger is static in the service: each test starts without one
        ReflectionHelpers.setStaticField(KdxPlayerService.class, "mMessenger", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO),
                new ShadowMediaPlayer.MediaInfo(5000, 10));
        service = bind();
        service.registerListener(callback);
    }

    static IkdxPlayerService bind() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KdxPlayerService.class);
        KdxPlayerService s = Robolectric.buildService(KdxPlayerService.class, intent).create().get();
        return IkdxPlayerService.Stub.asInterface(s.onBind(intent));
    }

    /**
     * kdxInit, then the started view, whose renderer creates its SurfaceTexture as the GL thread
     * would (GL itself does not run here).
     */
    static KdxPlayerView init(IkdxPlayerService service) throws Exception {
        service.kdxInit();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        KdxPlayerView view = Robolectric.buildActivity(KdxPlayerView.class, started).setup().get();
        idle();
        ((GLRenderer) ReflectionHelpers.getField(view, "m_GLRenderer")).onSurfaceCreated(null, null);
        idle();
        return view;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowMediaPlayer player(KdxPlayerView view) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(view, "mMediaPlayer"));
    }

    @Test
    public void initOpensViewAndReportsInitSuccess() throws Exception {
        init(service);
        assertEquals(List.of("InitSuccess"), callback.results);
    }

    @Test
    public void commandsReachMediaPlayerAndCompletionGivesSuccess() throws Exception {
        ShadowMediaPlayer player = player(init(service));
        service.kdxSetDataSource(VIDEO);
        idle();
        assertEquals(State.INITIALIZED, player.getState());
        service.kdxPlayerStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(State.STARTED, player.getState());
        service.kdxPlayerPause();
        idle();
        assertEquals(State.PAUSED, player.getState());
        service.kdxPlayerStop();
        idle();
        assertEquals(State.STOPPED, player.getState());

        service.kdxSetDataSource(VIDEO);
        service.kdxPlayerStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(List.of("InitSuccess", "SUCCESS"), callback.results);
    }

    @Test
    public void playbackErrorGivesOneResult() throws Exception {
        ShadowMediaPlayer player = player(init(service));
        service.kdxSetDataSource(VIDEO);
        service.kdxPlayerStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(State.STARTED, player.getState());
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals(List.of("InitSuccess", "FAILED"), callback.results);
    }

    @Test
    public void playAfterPauseResumes() throws Exception {
        ShadowMediaPlayer player = player(init(service));
        service.kdxSetDataSource(VIDEO);
        service.kdxPlayerStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        service.kdxPlayerPause();
        idle();
        assertEquals(State.PAUSED, player.getState());
        service.kdxPlayerStart();
        idle();
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void pictureGivesSuccessAfterItsDuration() throws Exception {
        KdxPlayerView view = init(service);
        File pic = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        service.kdxplayPicture(pic.getPath(), 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(List.of("InitSuccess"), callback.results);
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(view, "m_GLRenderer"), "mBitmap"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("InitSuccess", "SUCCESS"), callback.results);
    }

    @Test
    public void doInBackGroundReachesRegisteredCallbacksOnly() throws Exception {
        Recorder other = new Recorder();
        Recorder gone = new Recorder();
        service.registerListener(other);
        service.registerListener(gone);
        service.unRegisterListener(gone);
        service.doInBackGround("hello");
        assertEquals(List.of("hello"), callback.results);
        assertEquals(List.of("hello"), other.results);
        assertTrue(gone.results.isEmpty());
    }

    @Test
    public void commandBeforeInitIsDropped() throws Exception {
        service.kdxSetDataSource(VIDEO);
        service.kdxPlayerStart();
        KdxPlayerView view = init(service);
        assertEquals(State.IDLE, player(view).getState());
        assertEquals(List.of("InitSuccess"), callback.results);
        assertTrue(ShadowLog.getLogsForTag("KdxPlayerService").stream()
                .anyMatch(l -> l.msg.equals("setDataSource mMessenger is null")));
    }
}
