package com.android.kdxmediaplayerservice;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.kdxmediaplayer.ICallback;
import com.android.kdxmediaplayer.IkdxPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start of 002: a client binds KdxPlayerService, calls kdxInit, shows a picture, plays a video
 * and prints what its callback receives. Run with -Dtest=KdxPlayerServiceRun
 * -Dsurefire.redirectTestOutputToFile=false (not part of the suite).
 */
@RunWith(RobolectricTestRunner.class)
public class KdxPlayerServiceRun {

    @Test
    public void run() throws Exception {
        String video = "/sdcard/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video),
                new ShadowMediaPlayer.MediaInfo(3000, 10));
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        IkdxPlayerService service = KdxPlayerServiceTest.bind();
        service.registerListener(new ICallback.Stub() {
            @Override
            public void callBack(String result) {
                System.out.println("callback <- " + result);
            }
        });
        System.out.println("client -> kdxInit");
        KdxPlayerServiceTest.init(service);
        System.out.println("client -> kdxplayPicture " + picture + " 2000 ms");
        service.kdxplayPicture(picture.getPath(), 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        System.out.println("client -> kdxSetDataSource " + video + ", kdxPlayerStart (3 s video)");
        service.kdxSetDataSource(video);
        service.kdxPlayerStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }
}
