/*
 * Client for a bound remote speech service: the lazy singleton binds and unbinds through
 * BaseService, turns the binder into an ISpeakService and forwards speak requests to it.
 */
package app.speech;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.core.BaseService;
import app.tts.ISpeakService;

public class TtsSpeakClient extends BaseService {
    private static volatile TtsSpeakClient instance;

    private TtsSpeakClient() {
        super("com.example.speech", "com.example.speech.service.SpeakService", "TtsSpeakClient");
    }

    public static TtsSpeakClient getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (TtsSpeakClient.class) {
            if (instance == null) {
                instance = new TtsSpeakClient();
            }
            return instance;
        }
    }

    public void disconnect() {
        unbind();
    }

    @Override
    protected ISpeakService createServiceInterface(IBinder service) throws RemoteException {
        ISpeakService speakService = ISpeakService.ISpeakServiceStub.asInterface(service);
        speakService.setCallback(null);
        return speakService;
    }

    public void connect(Context context){
        bind(context);
    }

    /**
     * Returns quietly when content or voice type is empty or when getServiceInterface gives null;
     * a RemoteException is printed, and the request is lost.
     */
    public void speak(String content, String voiceType) {
        try {
            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(voiceType)) {
                return;
            }
            ISpeakService speakService = (ISpeakService) getServiceInterface();
            if (speakService == null) return;
            speakService.speak(content, voiceType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceVersionChanged(int serviceVersion) {

    }

    @Override
    protected void onServiceReady() {

    }
}
