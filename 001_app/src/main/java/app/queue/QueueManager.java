/*
 * Keeps the player linked to a queue-calling service through two web sockets and passes each queue
 * report to a listener. A lazily created singleton starts a background HandlerThread and registers
 * for screen-info and network changes; these changes lead to updateRegister and init.
 * Register-socket messages are parsed by RegisterTask on that thread, which stores the app id,
 * key, shop id and cashier id in QueuePrefs and, when the shop id is nonzero, opens the login
 * socket. Each login-socket message posts LoginTask, which builds a DataHelper from the stored
 * values and sends message 1 to messageHandler; that issues a QueueReportTask, and a non-empty
 * response comes back as message 2 to callback.onMessage.
 */
package app.queue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.ScreenManager;

import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;
import app.core.NetworkMonitor;
import app.data.PlayerScreenInfo;
import app.net.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueManager {
    /**
     * Runs the RegisterTask and LoginTask runnables posted through handler, so JSON parsing and
     * preference writes happen off the socket callback threads.
     */
    private HandlerThread thread = new HandlerThread("Qixintian");
    private Handler handler = null; //通过上面得到的知thread来得到当前线程的Looper来初始化handler
    /**
     * Holds the terminal sn saved by initRegister; each register-socket message copies it into a
     * RegisterTask, so it stays "" until initRegister finds a non-empty sn.
     */
    private String termId = "";
    private NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    /**
     * When the network comes back, init runs again and picks the login path or the register path
     * from the stored shop id.
     */
    private NetworkMonitor.NetworkChangeListener networkListener = new NetworkMonitor.NetworkChangeListener() {
        @Override public void onNetworkChanged(boolean hasActiveNetwork, String type, String detail) {
            if (hasActiveNetwork) {
                Log.d("QixintianManager","[Qixintian CallNumber]  onNetworkChanged: has active network");
                init();
            } else {
                Log.d("QixintianManager","[Qixintian CallNumber]  onNetworkChanged: hasnot active network");
            }

        }
    };

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully
     * constructed manager.
     */
    private static volatile QueueManager _instance;

    private QueueMessageListener callback;

    /**
     * The register socket connects with the terminal token as sid; the login socket connects with
     * the stored shop id as sid.
     */
    private QueueSocket registerClient = new QueueSocket();
    private QueueSocket loginClient = new QueueSocket();

    private QueueManager() {

        // The thread must be started before getLooper is called; HandlerThread.getLooper returns
        // null for a thread that is not alive.
        thread.start();
        handler = new Handler(thread.getLooper());

        // Field initializers run before the constructor body, so updateListener, although declared
        // below, is already set here.
        ScreenManager.getInstance().addScreenInfoListener(updateListener);
        networkMonitor.addListener( networkListener );
    }

    private ScreenManager.ScreenInfoListener updateListener = new ScreenManager.ScreenInfoListener() {
        @Override public void onScreenInfoChanged(PlayerScreenInfo newInfo) {
            updateRegister();
        }
    };

    /**
     * Double-checked locking: the first check avoids the lock once the instance exists, and the
     * check inside the lock keeps two racing callers from both constructing one.
     */
    public static QueueManager getInstance() {
        //判断_instance是否为null，如果不为null，则无需同步，直接返回
        if (_instance != null) {
            return _instance;
        }
        //两个同时进来时，又可能其中一个进来了，跑到后面去了。然后，另一个，也进来走去后面去。所以，在同步语句后再判断一次可以解决。
        if(_instance == null) //类锁，使用时直接使用，是直接竞争同一个对象
        {
            synchronized (QueueManager.class)
            {
                if (_instance == null) {
                    _instance = new QueueManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Returns null when the screen info is missing or carries no qxtInfo; init and initRegister
     * both stop on null.
     */
    private PlayerScreenInfo.QXTianInfo getTerminalInfo() {
        PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
        return screenInfo == null ? null : screenInfo.qxtInfo;
    }

    /**
     * The error is only logged and the result is still checked, so a call that returns text with
     * an error still gets through; a non-empty body becomes message 2 for messageHandler.
     */
    private void requestLogin(DataHelper loginInfo) {
        QueueReportTask task = new QueueReportTask(loginInfo);
        task.makeRequest( new ResultCallback<String, NetCoreException>() {
            @Override
            public void onResult(String result, NetCoreException error) {
                if( error != null ) {
                    Log.d("QixintianManager","[Qixintian CallNumber]  LoginTask-> request Error : " + error );
                }
                if( !TextUtils.isEmpty(result) ) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = result;
                    messageHandler.sendMessage(msg);
                } else {
                    Log.d("QixintianManager","[Qixintian CallNumber]   LoginTask-> request is null");
                }

            }
        });
    }



    /**
     * A nonzero stored shop id means registration has already happened: a LoginTask is posted at
     * once so a report is requested with the stored values, and the login socket is opened.
     * Otherwise the terminal registers first.
     */
    public void init() {
        Logger2.debug("QixintianManager", "[Qixintian CallNumber]  init");
        PlayerScreenInfo.QXTianInfo termInfo = getTerminalInfo();
        if( termInfo == null ) {
            return;
        }

        final long shopId = QueuePrefs.getShopId(AppContext.getContext(),0);
        if (shopId != 0 ) {
            //发送通知刷新队列
            LoginTask task = new LoginTask();
            handler.post( task );
            long shop_id = QueuePrefs.getShopId(AppContext.getContext(), 0);
            // For shop id 12 and sn "A1" the query is "/api/register?sid=12&termId=A1", appended
            // to the stored bridge url.
            String loginUrl =  QueuePrefs.getBridgeUrl(AppContext.getContext()) + "/api/register?sid=" + shop_id + "&termId=" + termInfo.sn;
            loginClient.start( loginUrl, loginCallback );
        } else {
            initRegister();
        }
    }

    /**
     * Does nothing unless the terminal info has a non-empty sn; termId is set before the socket
     * starts so that register messages build RegisterTasks with this sn.
     */
    public void initRegister() {
        Logger2.debug("QixintianManager", "[Qixintian CallNumber]  initRegister");
        PlayerScreenInfo.QXTianInfo termInfo = getTerminalInfo();
        Logger2.debug("QixintianManager", "[Qixintian CallNumber]  " + termInfo );
        if( termInfo != null && !TextUtils.isEmpty(termInfo.sn)) {
            termId = termInfo.sn;
            Log.d("QixintianManager","[Qixintian CallNumber]  initRegister -> sid is : "+termInfo.token +" , sn_code : "+termInfo.sn );
            registerClient.start(QueuePrefs.getBridgeUrl(AppContext.getContext()) + "/api/register?sid=" + termInfo.token + "&termId=" + termInfo.sn, registerCallback );

        }
    }

    /////////////////////////////////
    // parse  json
    public JSONObject parseQueueCounts(String respBody) {
        // Returns an empty object unless errmsg starts with "OK" and parsing succeeds; a bad table
        // entry ends it with the tables read so far. The "res" field holds JSON as a string and is
        // parsed a second time.
        JSONObject outBody = new JSONObject();

        try {
            JSONObject respObj = new JSONObject(respBody);
            // A missing errmsg gives "" from optString, which fails the "OK" check and leaves the
            // result empty.
            if( respObj.optString("errmsg").startsWith("OK")) {
                String resObj = respObj.optString("res");
                JSONArray total = new JSONObject(resObj).optJSONArray("tableList");
                if (total != null) {
                    for (int i = 0; i < total.length(); i++) {

                        JSONObject value = total.optJSONObject(i);

                        // qtMin and qtMax arrive as strings. A missing or non-numeric value throws
                        // NumberFormatException, caught below; the tables read before it are kept.
                        int  minT = Integer.parseInt(value.optString("qtMin"));
                        int maxT = Integer.parseInt(value.optString("qtMax"));
                        String prefix = value.optString("qtNumPrefix");
                        String curNum = value.optString("curNumber");
                        // The table class comes from the size range: qtMin up to 1 is small, qtMin
                        // 5 to qtMax 6 is medium, and every other range is big. For example, qtMin
                        // 2, qtMax 4, prefix "B" and curNumber "7" puts "B7" under bigTable. A
                        // later entry of the same class overwrites the earlier one.
                        if (minT<=1){
                            outBody.put("smallTable", prefix+curNum);
                        }else if(maxT<=6 && minT >=5){
                            outBody.put("inTable", prefix+curNum);
                        }else {
                            outBody.put("bigTable", prefix+curNum);
                        }

                    }
                }else{
                    // Without a tableList, all three keys are set to the number 0, not to strings.
                    outBody = new JSONObject("{\"bigTable\":" + 0 + ", \"inTable\":" + 0 + ", \"smallTable\":" +0+  "}");
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return outBody;
    }

    /////////////////////////////////
    // call number manager
    public void setCallback(QueueMessageListener callback) {
        // Must be called before the first report arrives, because message 2 calls
        // callback.onMessage without a null check.
        this.callback = callback;
    }

    public void disposeClients() {
        if( registerClient != null ) {
            registerClient.close();
        }
        if( loginClient != null ){
            loginClient.close();
        }

    }
    //去掉头尾的一些符号
    public String trimDelimiter(String str, String delimiter) {
        if (str == null) {
            return null;
        }

        boolean startsWithDelimeter = false;
        boolean endsWithDelimeter = false;
        do {
            Logger2.debug("QixintianManager", "[Qixintian CallNumber]  " + str );
            startsWithDelimeter = str.indexOf(delimiter)==0;
            // The last index plus one equals the length only when the final character is the
            // delimiter.
            endsWithDelimeter = !str.isEmpty() && (str.lastIndexOf(delimiter) + 1 == str.length());

            int start = startsWithDelimeter ? 1 : 0;
            // Math.max keeps end no smaller than start. For the single string "\"", start is 1 and
            // lastIndexOf is 0, so end is 1 and the substring is "" rather than an out-of-range
            // call.
            int end = endsWithDelimeter ? Math.max(start, str.lastIndexOf(delimiter)) :  str.length();

            str = str.substring(start, end);

            //更新
            startsWithDelimeter = str.indexOf(delimiter)==0?true:false;
            endsWithDelimeter = !str.isEmpty() && (str.lastIndexOf(delimiter) + 1 == str.length());

        } while( startsWithDelimeter || endsWithDelimeter );

        return str;
    }

    /**
     * With no screen info nothing changes; terminal info with an sn re-registers, and terminal
     * info without one closes both sockets.
     */
    public void updateRegister() {
        PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
        if( screenInfo == null ) {
            return;
        }
        PlayerScreenInfo.QXTianInfo termInfo = screenInfo.qxtInfo;
        Logger2.debug("QixintianManager", "[Qixintian CallNumber]  updateRegister " + termInfo );
        if( termInfo != null && !TextUtils.isEmpty(termInfo.sn) ) {
            initRegister();
        } else {
            disposeClients();
        }
    }

    QueueSocket.StateListener registerCallback = new QueueSocket.StateListener() {

        @Override
        public void onStateChanged(int state, String details) {
            Logger2.debug("QixintianManager", "register state changed : " + registerClient.stateName(state) + " -> "+registerClient.stateName(state) + " detail : " + details );
        }
        @Override
        public void onMessage(String text) {
            Logger2.debug("QixintianManager", "[Qixintian CallNumber]  registerListener msg : " + text );
            // Runs on the socket's callback thread and only captures the text and the current
            // termId; the parsing happens on the handler thread.
            RegisterTask registerTask = new RegisterTask(text, termId);
            handler.post(registerTask);
        }
    };

    QueueSocket.StateListener loginCallback = new QueueSocket.StateListener() {
        @Override
        public void onStateChanged(int state, String details) {
            Logger2.debug("QixintianManager","login state changed : " + loginClient.stateName(state)+ " -> " + loginClient.stateName(state) + " detail : " + details );
        }
        @Override
        public void onMessage(String text) {
            Logger2.debug("QixintianManager", "[Qixintian CallNumber]  loginListener msg : " + text );
            // The message text is not read: each login-socket message triggers a new report
            // request with whatever credentials are stored at that moment.
            LoginTask loginTask = new LoginTask();
            handler.post( loginTask );
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that runs the QueueManager
     * constructor. Message 1 carries a DataHelper for requestLogin, and message 2 carries a
     * response body for the callback.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                    DataHelper value = (DataHelper)msg.obj;
                    requestLogin( value );
                    break;
                }
                case 2: {
                    String respBody = (String)msg.obj;
                    //record table num
                    callback.onMessage(respBody);
                    break;
                }
            }
        }
    };


    /**
     * message holds the raw socket message and terminalSn holds the terminal sn.
     */
    class RegisterTask implements Runnable {
        private String message;
        private String terminalSn;

        public RegisterTask(String text, String sn_code) {
            message = text;
            terminalSn = sn_code;
        }

        @Override
        public void run() {
            Logger2.debug("QixintianManager", "[Qixintian CallNumber]  RegisterTask run: " );
            try {
                // The socket message is JSON whose "body" is a JSON object written as a string,
                // possibly wrapped in quotes; the quotes are trimmed and the body is parsed a
                // second time. A missing body makes getString throw JSONException, which is caught
                // below.
                JSONObject loginInfo = new JSONObject(message );
                String bodyInfo = loginInfo.getString("body");
                bodyInfo = trimDelimiter(bodyInfo, "\"");
                Logger2.debug("QixintianManager", "[Qixintian CallNumber]  body : " + bodyInfo );
                /** shop_id 为 0 时只缓存 appid、appkey 等信息，不进行用户登录 */
                if( bodyInfo != null ) {
                    JSONObject loginInfoObj = new JSONObject( bodyInfo );
                    String app_key = loginInfoObj.optString("appkey");
                    String app_id = loginInfoObj.optString("appid");
                    String forshow = loginInfoObj.optString("shop_id");
                    // Long.parseLong throws NumberFormatException on a missing or non-numeric
                    // shop_id or cashier_id. It is caught below, and nothing is stored
                    // in that case.
                    long shop_id = Long.parseLong(forshow);

                    String cashier_num = loginInfoObj.optString("cashier_id");
                    long cashier_id = Long.parseLong(cashier_num);

                    // All four values are written before the shop id check, so the later LoginTask
                    // reads these values, and a shop id of 0 still caches them.
                    QueuePrefs.setAppId(AppContext.getContext(), app_id);
                    QueuePrefs.setAppKey(AppContext.getContext(), app_key);
                    QueuePrefs.setShopId(AppContext.getContext(), shop_id);
                    QueuePrefs.setCashierId(AppContext.getContext(), cashier_id);

                    if (shop_id == 0) { //未绑定门店，不需要进行用户登录
                        return;
                    }
                    //继续进行用户登录
                    Logger2.debug("QixintianManager", "[Qixintian CallNumber]  RegisterTask -> login setup");
                    // The login socket uses the shop id just received and the sn captured when
                    // this task was created.
                    loginClient.start(QueuePrefs.getBridgeUrl(AppContext.getContext()) + "/api/register?sid=" + shop_id + "&termId=" + terminalSn, loginCallback);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Reads the four stored values and hands a DataHelper to messageHandler as message 1, so
     * requestLogin starts on messageHandler's thread. Missing keys yield null or 0 from
     * QueuePrefs.
     */
    class LoginTask implements Runnable {

        @Override
        public void run() {
            Logger2.debug("QixintianManager", "[Qixintian CallNumber]  LoginTask run: " );
            String app_id = QueuePrefs.getAppId(AppContext.getContext(), null);
            String app_key = QueuePrefs.getAppKey(AppContext.getContext(), null);
            long shop_id = QueuePrefs.getShopId(AppContext.getContext(), 0);
            long cashier_id = QueuePrefs.getCashierId(AppContext.getContext(), 0);

            // The app key is logged only as "***" or null.
            Logger2.debug("QixintianManager","[Qixintian CallNumber]  loginTask -> appId=" + app_id +" ,appKey=" + (app_key == null ? null : "***") + " ,shop_id="+shop_id +" ,cashier_id="+cashier_id);
            DataHelper loginInfo = DataHelper.createLoginInfo(shop_id, cashier_id, app_id, app_key);

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = loginInfo;
            messageHandler.sendMessage( msg );
        }
    }

}
