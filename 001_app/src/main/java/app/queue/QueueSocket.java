package app.queue;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.core.NetworkMonitor;

import u9.D_2;
import u9.G_2;
import u9.I_2;
import u9.M_2;
import u9.N_2;

/**
 * One socket connection with a state code: 1 idle, 2 connecting, 3 connected, 4 error, 5
 * wait-network, 6 closing. It reconnects after a failure and when the network returns.
 */
public class QueueSocket {
 interface StateListener {
     void onStateChanged(int newState, String details);
     void onMessage(String msg);
 }

    private M_2 webSocket;
    private D_2 socketClient; //okhttpclient 网络请求客户端，或者说是一层，就是跟响应事件打交道的层
    private String url;
    private StateListener listener;

    private int stateCode = 1; // idle
    private NetworkMonitor networkMonitor = NetworkMonitor.getInstance(); //首先得到网络管理器
    private NetworkMonitor.NetworkChangeListener networkListener = new NetworkMonitor.NetworkChangeListener() { //添加一个回调的回调事件
        @Override public void onNetworkChanged(boolean hasActiveNetwork, String type, String detail) {
            // An idle socket ignores network changes, both before start() and after the peer has
            // closed.
            if (stateCode == 1) {
                return;
            }

            if (hasActiveNetwork) {                     //如果有网络连接的话
                // Only error and wait-network trigger a reconnect. A connecting or connected
                // socket is left alone.
                if (stateCode == 4 || stateCode == 5) { //asState:: [2]:connecting [3]:connected [4]:error [5]:wait-network
                    connect();                          //就创建一个WebSocket连接，相当于就是断线重连就是了
                }
            } else {                                    //掉线了的话，就去关闭这个客户端，然后设置状态为wait-network
                if (socketClient != null) {
                    socketClient.i().a();
                    socketClient = null;
                }
                setState(5, ""); // wait-network
            }
        }
    };

    //创建WebSocket的客户端
    public void connect() {
        socketClient = new D_2.b_2().l(3, TimeUnit.SECONDS).n(3, TimeUnit.SECONDS).e(3, TimeUnit.SECONDS).c();
        if (socketClient == null) {
            socketClient = new D_2.b_2().l(3, TimeUnit.SECONDS).n(3, TimeUnit.SECONDS).e(3, TimeUnit.SECONDS).c();
        }
        G_2 request = new G_2.a_2().j(this.url).b();
        SocketListener socketListener = new SocketListener();
        //这里请求已经开始了，就不再判断网络是否可以了
        socketClient.v(request,socketListener);
        socketClient.i().d().shutdown();
    }

    /**
     * Runs right after every failure with no delay, so while the network is up a failing server is
     * retried back to back.
     */
    public void reconnect() {
        if (socketClient != null) {
            socketClient.i().a();
            socketClient = null;
        }

        boolean hasNetwork = networkMonitor.isConnected();
        if (hasNetwork) {
            connect();
        } else {
            setState(5, ""); // wait-network
        }
    }
    /**
     * 定义内部类SocketListener，继承自WebSocket的监听类
     */
    private class SocketListener extends N_2 {
        //开始连接成功的回调，此回调由子线程执行
        @Override
        public void f(M_2 webSocket, I_2 response) {
            super.f(webSocket, response);
            // Stores the socket so the heartbeat task can send on it.
            QueueSocket.this.webSocket = webSocket;
            scheduleHeartbeat(); //开启心跳包检测任务。
            setState(3, ""); // connected
        }

        /**
         * 当Websocket的连接掉线时，此方法会被调用
         */
        @Override
        public void a(M_2 webSocket, int code, String reason) {
            super.a(webSocket, code, reason);
            setState(1, code + " " + reason); // idle
        }
        /**
         * 即将被掉线执行此方法
         */
        @Override
        public void b(M_2 webSocket, int code, String reason) {
            super.b(webSocket, code, reason);
            setState(6, code + " " + reason); // closing
        }
        /**
         * 当链接服务器失败时执行此方法
         */
        @Override
        public void c(M_2 webSocket, Throwable t, I_2 response) {
            super.c(webSocket, t, response);
            if( response != null ) {
                Log.d("QixintianManager","connect failure: " + response.N());
                // setState ignores repeats, so back-to-back failures report only the first error
                // detail.
                setState(4, t.getMessage() + "\n" + response.c().toString() ); // error
            } else {
                setState(4,t.getMessage());
            }

            reconnect();
        }

        @Override
        public void d(M_2 webSocket, G9.f_2 bytes) {
            super.d(webSocket, bytes);
        }
        /**
         * 当获取到消息是此方法会执行
         */
        @Override
        public void e(M_2 webSocket, String text) {
            super.e(webSocket, text);
            // listener comes from start() and is called on the socket callback thread.
            // QueueManager moves the work onto its own handler.
            listener.onMessage(text);

        }
    }

    private void scheduleHeartbeat() {
        // 25 秒后发送一次心跳
        int heartBeatRate = 25 * 1000;
        // Sends one heartbeat per successful open, 25 s later. schedule is given no period, so it
        // does not repeat.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run () {
                webSocket.c("{\"type\":\"heartbeat\",\"user_id\":\"heartbeat\"}");
            }
        };
        timer.schedule(task,heartBeatRate);
    }

    public void setState(int fState, String reason) {
        // Listeners only hear real transitions; setting the current state again is dropped.
        if (stateCode == fState) {
            return;
        }
        stateCode = fState;
        if( listener != null ) {
            listener.onStateChanged(stateCode, reason);
        }
    }

    public void start(String url, StateListener lis) {
        // Replaces url and listener, then connects at once or waits for the network. Each call
        // adds networkListener to the monitor again.
        this.url = url;

        this.listener = lis;

        networkMonitor.addListener( networkListener );
        boolean hasActiveNetwork = networkMonitor.isConnected();
        if (hasActiveNetwork) {
            connect();
            setState(2, ""); // connecting
        } else {
            setState(5, ""); //wait network
        }
    }

    public String stateName(int stateCode) {

        switch (stateCode) {
            case 1: return "idle";
            case 2: return "connecting";
            case 3: return "connected";
            case 4: return "error";
            case 5: return "wait-network";
            case 6: return "closing";
        }

        return "unknow-" + stateCode;
    }

    public void close(){
        // Drops the client only. stateCode keeps its last value, so a later network change can
        // still reconnect.
        if(socketClient==null){
            return;
        }
        socketClient.i().a();
        socketClient=null;
    }

}
