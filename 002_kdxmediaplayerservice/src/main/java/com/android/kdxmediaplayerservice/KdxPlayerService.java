/*
 * Runs a bound service that lets client apps drive a video and picture player shown by
 * KdxPlayerView. kdxInit starts that activity and hands it a Messenger on mHandler. The activity
 * answers with code 7 carrying its own Messenger, which is kept in the static mMessenger. Later
 * binder calls become codes 1 to 5 sent to that Messenger. Results that come back as codes 8 and 9
 * are passed to every registered ICallback through sendResponse.
 */
package com.android.kdxmediaplayerservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.kdxmediaplayer.ICallback;
import com.android.kdxmediaplayer.IkdxPlayerService;

public class KdxPlayerService extends Service {

    private static final String TAG = "KdxPlayerService";
    private Context mContext;
    /**
     * Static, so every instance of the service shares it. It stays null until the view's code 7
     * reply, and each forwarding method sends nothing while it is null.
     */
    private static Messenger mMessenger = null;
    private RemoteCallbackList<ICallback> icallbacks = new RemoteCallbackList<>();
    private int rec = 1;

    /**
     * These are the codes KdxPlayerView sends back: 7 carries its Messenger, 8 the result of a clip
     * or picture ("SUCCESS" or "FAILED"), and 9 signals that the video surface is ready.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    // Replaces any earlier messenger, so commands go to the view that reported
                    // last.
                    mMessenger = (Messenger) msg.obj;
                    Log.d(TAG, "receive view handler.");
                    break;
                case 8:
                    sendResult((String) msg.obj);
                    break;
                case 9:
                    sendResult("InitSuccess");
                    break;
            }
        }

    };

    /**
     * 定义Binder接口方法
     **/
    private final IkdxPlayerService.Stub mBinder = new IkdxPlayerService.Stub() {

        @Override
        public void kdxInit() throws RemoteException {
            // Does not wait for the view, so commands sent right after kdxInit are dropped until
            // code 7 comes back.
            startPlayerActivity();
        }

        @Override
        public void kdxSetDataSource(String videopath) throws RemoteException {
            Log.d(TAG, "setDataSource videopath=" + videopath);
            if (mMessenger != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = videopath;
                mMessenger.send(msg);
                Log.d(TAG, "setDataSource videopath =============");
            } else {
                Log.d(TAG, "setDataSource mMessenger is null");
            }
        }

        @Override
        public void kdxPlayerStart() throws RemoteException {
            if (mMessenger != null) {
                Message msg = new Message();
                msg.what = 2;
                mMessenger.send(msg);
            }
        }

        @Override
        public void kdxPlayerPause() throws RemoteException {
            if (mMessenger != null) {
                Message msg = new Message();
                msg.what = 3;
                mMessenger.send(msg);
            }
        }

        @Override
        public void kdxPlayerStop() throws RemoteException {
            if (mMessenger != null) {
                Message msg = new Message();
                msg.what = 4;
                mMessenger.send(msg);
            }
        }

        @Override
        public void kdxplayPicture(String picpath, int duration) throws RemoteException {
            if (mMessenger != null) {
                Message msg = new Message();
                msg.what = 5;
                // arg1 carries the display time, which the view uses as a delay in milliseconds
                // before reporting SUCCESS.
                msg.arg1 = duration;
                msg.obj = picpath;
                mMessenger.send(msg);
            }
        }

        @Override
        public void registerListener(ICallback callBack) throws RemoteException {
            icallbacks.register(callBack);
        }

        @Override
        public void unRegisterListener(ICallback callBack) throws RemoteException {
            icallbacks.unregister(callBack);
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                               double aDouble, String aString) throws RemoteException {
        }

        @Override
        public void doInBackGround(String result) throws RemoteException {
            // Any client may call this too, and its string then reaches every listener just as a
            // player result does.
            sendResponse(result);
        }

    };

    private void startPlayerActivity() {
        mContext = getApplicationContext();
        Intent intent = new Intent(mContext, KdxPlayerView.class);
        // The view sends codes 7, 8 and 9 back to mHandler through this Messenger.
        intent.putExtra("messenger", new Messenger(mHandler));
        // The type acts only as a marker; KdxPlayerView does the handshake only when it reads
        // fromservice.
        intent.setType("fromservice");
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void sendResult(String result) {
        try {
            // Calls the stub directly in this process with no IPC, only to reuse the broadcast in
            // sendResponse.
            mBinder.doInBackGround(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendResponse(String result) {
        // The lock matters because broadcasts can start from binder threads and from the handler,
        // and RemoteCallbackList rejects a second beginBroadcast before finishBroadcast.
        synchronized (icallbacks) {
            int N = icallbacks.beginBroadcast();
            Log.d(TAG, "beginBroadcast:" + N + ", sendResponse:" + result);
            try {
                for (int i = 0; i < N; i++) {
                    // Catching per listener skips a failing client while the rest still get the
                    // result.
                    try {
                        icallbacks.getBroadcastItem(i).callBack(result);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // Must pair with beginBroadcast even when a callback throws, or later broadcasts
                // fail.
                icallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Every client gets the same stub, so all share one view and one listener list.
        return mBinder;
    }
}
