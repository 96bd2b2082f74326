package com.example.speech.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the speech app's service (com.example.speech / .service.SpeakService) that the
 * player's TtsSpeakClient binds. Same binder protocol (descriptor app.tts.ISpeakService):
 * 1 setCallback(binder), 2 speak(content, voiceType). It speaks through the platform
 * TextToSpeech; voice type "1" is spoken at a slower rate than "0".
 */
public class SpeakService extends Service {
    private static final String DESCRIPTOR = "app.tts.ISpeakService";

    /** Texts spoken so far, as "voiceType:content". */
    public static final List<String> spoken = new ArrayList<>();
    public static IBinder callback;

    private TextToSpeech tts;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) {
                callback = data.readStrongBinder();
            } else {
                String content = data.readString();
                String voiceType = data.readString();
                spoken.add(voiceType + ":" + content);
                tts.setSpeechRate("1".equals(voiceType) ? 0.8f : 1.0f);
                tts.speak(content, TextToSpeech.QUEUE_ADD, null, "speak-" + spoken.size());
            }
            reply.writeNoException();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        tts = new TextToSpeech(this, status -> { });
    }

    @Override
    public void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
