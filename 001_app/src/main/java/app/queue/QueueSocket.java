/*
 * Wraps an OkHttp web socket to one url in a numbered state machine: 1 idle, 2 connecting, 3
 * connected, 4 error, 5 wait-network and 6 closing. Changes are reported through StateListener,
 * and incoming text frames go to listener.onMessage. start stores the url and listener, subscribes
 * to network changes, and either connects or waits. A failure triggers reconnect, losing the
 * network cancels the client and parks the state at 5, and regaining it reconnects from 4 or 5.
 * The synchronized methods and the network callback share stateCode and socketClient under the
 * same monitor.
 */
package app.queue;

import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.core.NetworkMonitor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class QueueSocket {
 /**
  * onStateChanged fires only when the state code actually changes; onMessage receives text frames
  * only.
  */
 interface StateListener {
     void onStateChanged(int newState, String details);
     void onMessage(String msg);
 }

    private WebSocket webSocket;
    private OkHttpClient socketClient; //okhttpclient 网络请求客户端，或者说是一层，就是跟响应事件打交道的层
    private String url;
    private StateListener listener;

    /**
     * While the state is idle, either at first or after onClosed, the network listener ignores
     * changes.
     */
    private int stateCode = 1; // idle
    private NetworkMonitor networkMonitor = NetworkMonitor.getInstance(); //首先得到网络管理器
    private NetworkMonitor.NetworkChangeListener networkListener = new NetworkMonitor.NetworkChangeListener() { //添加一个回调的回调事件
        @Override public void onNetworkChanged(boolean hasActiveNetwork, String type, String detail) {
          synchronized (QueueSocket.this) {
            if (stateCode == 1) {
                return;
            }

            if (hasActiveNetwork) {                     //如果有网络连接的话
                // Only the error and wait-network states reconnect; connecting, connected and
                // closing are left alone.
                if (stateCode == 4 || stateCode == 5) { //asState:: [2]:connecting [3]:connected [4]:error [5]:wait-network
                    connect();                          //就创建一个WebSocket连接，相当于就是断线重连就是了
                }
            } else {                                    //掉线了的话，就去关闭这个客户端，然后设置状态为wait-network
                // cancelAll drops the in-flight calls, the socket among them; clearing the field
                // lets connect build a fresh client.
                if (socketClient != null) {
                    socketClient.dispatcher().cancelAll();
                    socketClient = null;
                }
                setState(5, ""); // wait-network
            }
          }
        }
    };

    //创建WebSocket的客户端
    public synchronized void connect() {
        setState(2, ""); // connecting
        socketClient = new OkHttpClient.Builder().readTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS).build();
        if (socketClient == null) {
            socketClient = new OkHttpClient.Builder().readTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS).build();
        }
        Request request = new Request.Builder().url(this.url).build();
        SocketListener socketListener = new SocketListener();
        //这里请求已经开始了，就不再判断网络是否可以了
        socketClient.newWebSocket(request,socketListener);
        socketClient.dispatcher().executorService().shutdown();
    }

    /**
     * Called from onFailure: it discards the current client, then connects if the network is up,
     * or waits for the network listener otherwise.
     */
    public synchronized void reconnect() {
        if (socketClient != null) {
            socketClient.dispatcher().cancelAll();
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
    private class SocketListener extends WebSocketListener {
        //开始连接成功的回调，此回调由子线程执行
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // The socket is stored before the heartbeat is scheduled, because the timer task sends
            // through this field.
            QueueSocket.this.webSocket = webSocket;
            scheduleHeartbeat(); //开启心跳包检测任务。
            setState(3, ""); // connected
        }

        /**
         * 当Websocket的连接掉线时，此方法会被调用
         */
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            // The detail is the close code and reason, such as "1000 bye".
            setState(1, code + " " + reason); // idle
        }
        /**
         * 即将被掉线执行此方法
         */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            setState(6, code + " " + reason); // closing
        }
        /**
         * 当链接服务器失败时执行此方法
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            if( response != null ) {
                Log.d("QixintianManager","connect failure: " + response.message());
                // connect() sets connecting first, so each failure reports its own error detail.
                setState(4, t.getMessage() + "\n" + bodyText(response) ); // error
            } else {
                setState(4,t.getMessage());
            }

            reconnect();
        }

        @Override
        public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
            // Binary frames are not passed to the listener.
            super.onMessage(webSocket, bytes);
        }
        /**
         * 当获取到消息是此方法会执行
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            // The listener is always set by start before connect runs.
            listener.onMessage(text);

        }
    }

    /**
     * Sends a single heartbeat frame 25 seconds after each open, then cancels its own Timer so its
     * thread ends.
     */
    private void scheduleHeartbeat() {
        // 25 秒后发送一次心跳
        int heartBeatRate = 25 * 1000;
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run () {
                webSocket.send("{\"type\":\"heartbeat\",\"user_id\":\"heartbeat\"}");
                timer.cancel();
            }
        };
        timer.schedule(task,heartBeatRate);
    }

    /**
     * Reads the failure response body for the error detail; a read error gives "".
     */
    private static String bodyText(Response response) {
        try {
            return response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            return "";
        }
    }

    public synchronized void setState(int newState, String reason) {
        // Repeating the current state is dropped, so the listener sees only transitions.
        if (stateCode == newState) {
            return;
        }
        stateCode = newState;
        if( listener != null ) {
            listener.onStateChanged(stateCode, reason);
        }
    }

    /**
     * Both arguments must be set before connecting, because SocketListener and connect read them.
     */
    public void start(String url, StateListener listener) {
        this.url = url;

        this.listener = listener;

        networkMonitor.addListener( networkListener );
        boolean hasActiveNetwork = networkMonitor.isConnected();
        if (hasActiveNetwork) {
            connect();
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

        // Codes outside 1 to 6 print as "unknow-" plus the number, such as "unknow-7".
        return "unknow-" + stateCode;
    }

    /**
     * Cancels the client's calls, which ends the socket; with no client it does nothing.
     */
    public synchronized void close(){
        if(socketClient==null){
            return;
        }
        socketClient.dispatcher().cancelAll();
        socketClient=null;
    }

}
