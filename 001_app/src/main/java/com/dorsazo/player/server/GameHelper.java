/*
 * Bridges incoming IM control messages to external game apps on the player screen. It tracks
 * whether the current playlist item is a SectionItem, launches a game package through its launch
 * intent when a show command arrives, and forwards later messages to the running game through
 * MessageProxyerService. The singleton's gameRunning, runningPackage and imGame fields carry the
 * state between these steps. A launch sets gameRunning before its checks and clears it on each
 * failure path, and a STARTED or RESUME item state clears it again. Games reach back through the
 * package-private callbacks, of which onImMessage relays outgoing IM messages.
 */
package com.dorsazo.player.server;

import schedule.DataHelper;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;

import app.data.PlayerScreenInfo;
import app.im.ImClient;
import app.im.MessageListener;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class GameHelper extends AppBase {

    /**
     * One IM client serves both directions: init registers the incoming-message listener on it,
     * and onImMessage sends through it.
     */
    private final ImClient messageManager = ImClient.getInstance();
    /**
     * The SectionItem currently playing; while null, onNewImMsg drops every message, so no game
     * can be launched or fed.
     */
    private SectionItem imGame;
    /**
     * Set true at the start of a launch attempt and reset on each failure path. While true,
     * onNewImMsg forwards messages to the game instead of launching a new one.
     */
    private boolean gameRunning;
    /**
     * Volatile so the unlocked first read in getInstance sees a fully constructed object published
     * by another thread.
     */
    private static volatile GameHelper instance;
    /**
     * Set by attachService and cleared by detachService; the roulette and H5 launches and message
     * forwarding all bail out while it is null.
     */
    private MessageProxyerService messageService;
    /**
     * Package whose activity was last started successfully; null before any launch, after a failed
     * one, or after a STARTED/RESUME item state.
     */
    private String runningPackage;
    private ItemPlayer player;
    /**
     * Held only while a player is set, and handed out once by takePendingContent.
     */
    private String pendingContent;


    /**
     * Tests the item's own getState() rather than the state argument, so any callback arriving
     * while the item is STARTED or RESUME resets the game state.
     */
    private ItemPlayer.Listener playerListener = new ItemPlayer.ListenerAdapter() {
        @Override
        public void onItemState(ScheduleInfo item, int state, Object arg) {
            int stateInfo = item.item.getState();
            // only these item states reset the game state
            if (stateInfo == PlayItem.STARTED || stateInfo == PlayItem.RESUME) {
                onPlayerStateChanged(item);
            }
        }
    };

    /**
     * Double-checked locking: the fast path skips the lock once created, and the second null check
     * inside the lock stops two racing threads from each creating an instance.
     */
    public static GameHelper getInstance() {
        if(instance != null){
            return instance;
        }
        synchronized (GameHelper.class){
            if(instance == null){
                instance = new GameHelper();
            }
        }
        return  instance;
    }

    private  GameHelper(){}


    /**
     * Any started or resumed item ends the running game from this helper's view. A non-section
     * item disables games entirely. Re-reporting the same SectionItem keeps imGame unchanged but
     * still clears the running flags.
     */
    private void onPlayerStateChanged(ScheduleInfo item) {
        gameRunning = false;
        runningPackage = null;

        PlayItem pitem = item.item;
        if (!(pitem instanceof SectionItem)) {
            imGame = null;
            return;
        }
        SectionItem newItem = (SectionItem) pitem;
        if (imGame == newItem) {
            return;
        }
        imGame = newItem;
    }


    /**
     * Builds a Params with the screen key, id, rotation and original message and starts the chosen
     * package. gameRunning is raised first so that every early return after it must lower it
     * again.
     */
    private void launchRouletteGame(String msg, JSONObject json) {
        if (imGame == null || messageService == null) {
            return;
        }
        gameRunning = true;
        String packageName;
        // g_t of 2001 selects the first package; any other value, including a missing key (optInt
        // gives 0), selects the roulette package.
        int gameId = json.optInt("g_t");
        if(gameId == 2001){
            packageName = "com.dorsazo.zww";
        }else {
            packageName = "com.dorsazo.roulettegame";
        }

        PlayerScreenInfo sinfo = ScreenManager.getInstance().getScreenInfo();
        if (sinfo == null) {
            gameRunning = false;
            return;
        }

        Context context = AppContext.getContext();
        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger2.errorFormat("player", "%s~ game[%s] not found!", "GameHelper", packageName);
            gameRunning = false;
            return;
        }
        Params params = new Params();
        params.screenKey = sinfo.serverInfo.key;
        params.screenId = sinfo.serverInfo.id;
        // Orientation 1 to 4 maps to 0, 90, 180 and 270 degrees; any other value leaves rotation
        // as Params initialises it.
        switch (sinfo.serverInfo.orientation) {
            case 1:
                params.rotation = 0;
                break;
            case 2:
                params.rotation = 90;
                break;
            case 3:
                params.rotation = 180;
                break;
            case 4:
                params.rotation = 270;
                break;
        }
        // roulette game: rotation 0 on rotatable screens, 270 for newer builds on orientation 2
        if ("com.dorsazo.roulettegame".equals(packageName) && sinfo.serverInfo.supportRotate) {
            params.rotation = 0;
            Logger2.errorFormat("player", "%s~ fix game rotation to 0 when we support rotate!", "GameHelper");
        } else if ("com.dorsazo.roulettegame".equals(packageName) && sinfo.serverInfo.orientation == 2) {
            try {
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                if (info.versionCode >= 20000000) {
                    params.rotation = 270;
                    Logger2.errorFormat("player", "%s~ temp fix game rotation to 270!", "GameHelper");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        params.startImMessage = msg;

        intent.putExtra("params",params);
        try {
            context.startActivity(intent);
            // runningPackage is recorded only after startActivity returns, so a thrown
            // ActivityNotFoundException leaves it null.
            this.runningPackage = packageName;
        } catch (ActivityNotFoundException e) {
            Logger2.errorFormat("player", "%s~ launchGame error:%s", "GameHelper", e);
            gameRunning = false;
            runningPackage = null;
        }
    }

    /**
     * Unlike the other launchers, this one does not check imGame or messageService itself. It
     * passes the raw content string as the "content" extra rather than a Params object.
     */
    private void launchCameraGame(String data) {
        Logger2.debug("GameHelper", "launchCameraGame, content: " + data);
        gameRunning = true;

        PlayerScreenInfo sinfo = ScreenManager.getInstance().getScreenInfo();
        if (sinfo == null) {
            gameRunning = false;
            return;
        }

        Context context = AppContext.getContext();
        PackageManager pm = context.getPackageManager();

        String packName = "com.dorsazo.htmluse";
        Intent intent = pm.getLaunchIntentForPackage(packName);
        if (intent == null) {
            Logger2.errorFormat("player", "%s~ game[%s] not found!", "GameHelper", packName);
            gameRunning = false;
            return;
        }

        intent.putExtra("content",data);
        try {
            context.startActivity(intent);
            this.runningPackage = packName;
        } catch (ActivityNotFoundException e) {
            Logger2.errorFormat("player", "%s~ launchGame error:%s", "GameHelper", e);
            gameRunning = false;
            runningPackage = null;
        }
    }

    /**
     * Same package choice and Params as the roulette launch, except a non-2001 g_t selects the SDK
     * package. It also adds a bundle telling the game where its HTML root and entry file are.
     */
    private void launchH5Game(String msg, JSONObject json){
        if (imGame == null || messageService == null) {
            return;
        }
        gameRunning = true;
        String packageName ;
        int gameId = json.optInt("g_t");
        if(gameId == 2001){
            packageName = "com.dorsazo.zww";
        }else {
            packageName = "com.dorsazo.sdk";
        }

        PlayerScreenInfo sinfo = ScreenManager.getInstance().getScreenInfo();
        if (sinfo == null) {
            gameRunning = false;
            return;
        }

        Context context = AppContext.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger2.errorFormat("player", "%s~ game[%s] not found!", "GameHelper", packageName);
            gameRunning = false;
            return;
        }
        Params params = new Params();
        params.screenKey = sinfo.serverInfo.key;
        params.screenId = sinfo.serverInfo.id;
        switch (sinfo.serverInfo.orientation) {
            case 1:
                params.rotation = 0;
                break;
            case 2:
                params.rotation = 90;
                break;
            case 3:
                params.rotation = 180;
                break;
            case 4:
                params.rotation = 270;
                break;
        }
        params.startImMessage = msg;

        intent.putExtra("params",params);

        Bundle bundle = new Bundle();
        String relativePath = json.optString("h5app_path", null);
        JSONObject jsonParams = json.optJSONObject("h5app_params");
        String htmlName = json.optString("h5app_name");

        // A custom path or a non-empty h5app_params object switches from the default bundled app
        // to the caller-described one.
        if(!TextUtils.isEmpty(relativePath) || (jsonParams !=null && jsonParams.length()>0)){
            File storageDir = Environment.getExternalStorageDirectory();
            // The path is appended directly to the storage root. For example,
            // "/storage/emulated/0" plus "/games/a" gives "/storage/emulated/0/games/a".
            String rootPath = storageDir.getPath() + json.optString("h5app_path", null);
            // A path such as "/../x" canonicalises outside the storage root and aborts the launch
            // with gameRunning reset.
            if (!isInsideDir(storageDir, new File(rootPath))) {
                Logger2.errorFormat("player", "%s~ h5app_path[%s] outside storage!", "GameHelper", relativePath);
                gameRunning = false;
                return;
            }
            bundle.putString("root_path",rootPath);//根目录
            bundle.putString("h5app_params",jsonParams != null ? jsonParams.toString() : null);//插入参数
            bundle.putString("html_name",htmlName); //入口文件
        }else {
            // With no custom path or parameters, the game is pointed at a fixed folder under
            // external storage with index.html as entry.
            bundle.putString("root_path",Environment.getExternalStorageDirectory().getPath()+"/Android/Dorsazo/"+"com.shutuo.h5app.roulettegame");
            bundle.putString("html_name","index.html");
        }

        intent.putExtras(bundle); //传值到游戏app
        try {
            context.startActivity(intent);
            this.runningPackage = packageName;
        } catch (ActivityNotFoundException e) {
            Logger2.errorFormat("player", "%s~ launchGame error:%s", "GameHelper", e);
            gameRunning = false;
            runningPackage = null;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. Appending the
     * separator stops "/sdcard2" from matching base "/sdcard", while the base itself still counts
     * as inside. Any IOException during canonicalisation yields false.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Dispatch order matters: the camera command launches regardless of gameRunning; otherwise a
     * running game receives the message, and only when idle does "dsg_show" start a new game.
     */
    private void onNewImMsg(String from, String msg, JSONObject json) {
        Logger2.debug("GameHelper", "newImMsg, from:" + from + ", message:" + msg + ", maybeParsedJson:" + json);
        if (json == null || imGame == null) {
            return;
        }
        String cmd = json.optString("cmd");
        int game_flag = json.optInt("h5app_flag",-1);
        // Only an h5app_flag of exactly 1 chooses the H5 launcher; a missing flag defaults to -1
        // and takes the roulette path.
        boolean isH5 = (game_flag == 1)  ? true : false;

        if ("gm_event_push_datas".equals(cmd)) {
            launchCameraGame(json.optString("content"));
            return;
        }
        if (gameRunning) {
            // While a game runs, a fresh show command is dropped unless the running package is the
            // 2001 one, which receives it as a forwarded message.
            if ("dsg_show".equals(cmd) && !"com.dorsazo.zww".equals(runningPackage)) {
                Logger2.warnFormat("player", "%s~ newImMsg ignored by game running...", "GameHelper");
                return;
            }
            if (messageService == null || imGame == null) {
                return;
            }
            String packageName;
            // The target is chosen from this message's g_t, not from runningPackage, so the
            // forward can go to a package other than the one started.
            int gameId = json.optInt("g_t");
            if(gameId == 2001){
                packageName = "com.dorsazo.zww";
            }else {
                packageName = "com.dorsazo.roulettegame";
            }
            Bundle data = new Bundle();
            data.putString("im_from", from);
            data.putString("im_message", msg);
            // Both sender and raw text travel in the bundle, under message code 56, to whichever
            // client the service holds for that package.
            messageService.sendMessageToClient(packageName, 56, data);
        } else {
            if ("dsg_show".equals(cmd)) {
                // Called before the launcher runs, so it fires even when the launch then returns
                // early.
                DataHelper.getInstance().onGameLaunch();
                if(isH5 == true){
                    launchH5Game(msg, json);
                }else {
                    launchRouletteGame(msg, json);
                }
            }
        }
    }

    /**
     * Moves the state listener from the old player to the new one; passing the same player is a
     * no-op. Clearing the player also clears imGame, which blocks further launches.
     */
    public void setPlayer(ItemPlayer player) {
        if(this.player == player){
            return;
        }
        if(this.player != null){
            this.player.removeListener(playerListener);
        }
        if(player!=null){
            player.addListener(playerListener);
        }else {
            imGame = null;
        }
        this.player = player;
    }

    /**
     * Wires the three inputs: IM messages, the proxy service that games connect to, and a local
     * broadcast that triggers a sample launch.
     */
    @Override
    protected void init() {

        MessageListener messageListener = new MessageListener(){

            @Override
            public void onNewMsg(String from, String msg) {
                // parseControlMsg's result goes straight to onNewImMsg, which ignores a null
                // result.
                JSONObject json = ImClient.parseControlMsg(msg);
                GameHelper.this.onNewImMsg(from, msg, json);
            }

            @Override
            public void onStateChanged(int state) {

            }
        };

        messageManager.addListener(messageListener);

        Context context = AppContext.getContext();

        Intent msgService = new Intent(context, MessageProxyerService.class);
        // Only starts the service; messageService stays null until attachService is called with
        // it.
        context.startService(msgService);

        // launches the game with a built-in sample message
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    launchRouletteGame("[@ds_control@][[##json##:{\"gid\":\"14\",\"dm\":[],\"ss\":[{\"url\":\"rtmp:\\/\\/stream.example\\/game\\/catchDoll_room1\",\"rt\":\"YOUR_ROOM_TOKEN\",\"rn\":\"catchDoll_room1\",\"w\":\"1\"}],\"g_t\":2001,\"cmd\":\"dsg_show\",\"screen_key\":\"YOUR_SCREEN_KEY\",\"expire_tm\":1.524642913631183E9,\"qc\":1,\"hub_sid\":152054,\"identified_tm\":\"1524642853\",\"qr_url\":\"http:\\/\\/portal.example\\/gmplay\\/mbgame\\/2330\\/catch_doll_list\\/?from_s=152493\",\"cs\":\"1\",\"qh\":[{\"img\":\"http:\\/\\/avatar.example\\/user1\\/132\"}],\"dr\":40,\"cu\":{\"img\":\"http:\\/\\/avatar.example\\/user2\\/132\"}}]]",
                            new JSONObject("{\"gid\":\"14\",\"dm\":[],\"ss\":[{\"url\":\"rtmp:\\/\\/stream.example\\/game\\/catchDoll_room1\",\"rt\":\"YOUR_ROOM_TOKEN\",\"rn\":\"catchDoll_room1\",\"w\":\"1\"}],\"g_t\":2001,\"cmd\":\"dsg_show\",\"screen_key\":\"YOUR_SCREEN_KEY\",\"expire_tm\":1.524642913631183E9,\"qc\":1,\"hub_sid\":152054,\"identified_tm\":\"1524642853\",\"qr_url\":\"http:\\/\\/portal.example\\/gmplay\\/mbgame\\/2330\\/catch_doll_list\\/?from_s=152493\",\"cs\":\"1\",\"qh\":[{\"img\":\"http:\\/\\/avatar.example\\/user1\\/132\"}],\"dr\":40,\"cu\":{\"img\":\"http:\\/\\/avatar.example\\/user2\\/132\"}}"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // Only broadcasts with action "ashy.earl.start" reach the sample launcher, which still
        // needs imGame and messageService like any roulette launch.
        IntentFilter filter = new IntentFilter("ashy.earl.start");

        // 注册广播接收器的平台适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, receivers registered at runtime must declare export status;
            // RECEIVER_NOT_EXPORTED limits senders to this app.
            context.registerReceiver(broadcastReceiver,filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older releases lack that flag, so delivery is restricted by requiring senders to
            // hold the app-specific permission named here.
            context.registerReceiver(broadcastReceiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Read-and-clear: a second call returns null until setPendingContent stores new content.
     */
    public String takePendingContent() {
        String content = pendingContent;
        pendingContent = null;
        return content;
    }

    /**
     * Starts the roulette package with the message as the "param_key" extra only. It skips the
     * Params object, rotation logic and g_t choice, but keeps the same imGame, service and
     * screen-info preconditions.
     */
    public void launchRouletteGameWithParam(String msg) {
        if (imGame == null || messageService == null) {
            return;
        }
        gameRunning = true;
        PlayerScreenInfo sinfo = ScreenManager.getInstance().getScreenInfo();
        if (sinfo == null) {
            gameRunning = false;
            return;
        }
        Context context = AppContext.getContext();

        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage("com.dorsazo.roulettegame");
        if (intent == null) {
            Logger2.errorFormat("player", "%s~ game[%s] not found!", "GameHelper", "com.dorsazo.roulettegame");
            gameRunning = false;
            return;
        }

        String packageName = "com.dorsazo.roulettegame";
        intent.putExtra("param_key", msg);
        try {
            context.startActivity(intent);
            this.runningPackage = packageName;
        } catch (ActivityNotFoundException e) {
            Logger2.errorFormat("player", "%s~ launchGame error:%s", "GameHelper", e);
            gameRunning = false;
            runningPackage = null;
        }
    }

    /**
     * Content is discarded while no player is set, so callers must set the player first.
     */
    public void setPendingContent(String content) {
        if (player == null) {
            return;
        }
        this.pendingContent = content;
    }

    /**
     * Hands startup to AppBase.initAfter with the ScreenManager singleton; init() is where the
     * listeners, service and receiver get registered.
     */
    public void start() {
        initAfter(ScreenManager.getInstance());
    }

    /**
     * Ignores a detach from a service other than the current one, so a late teardown of an old
     * instance cannot clear a newer attachment.
     */
    void detachService(MessageProxyerService service) {
        if (messageService != service) {
            return;
        }
        messageService = null;
        Logger2.debugFormat("player", "%s~ onServiceDown:%s", "GameHelper", service);
    }

    /**
     * Replaces any existing service without checks; the last attach wins.
     */
    void attachService(MessageProxyerService service) {
        messageService = service;
        Logger2.debugFormat("player", "%s~ onServiceUp:%s", "GameHelper", service);
    }

    void onClientRegistered(String game) {

    }

    void onClientUnregistered(String game) {

    }

    void onPlayEnd(String game, long delay) {

    }

    void onReadyPrepareNext(String game, long delay) {

    }

    void onClientError(String game, String msg) {

    }

    /**
     * Only the roulette package may send IM messages through the player, and both the receiver and
     * the content must be non-empty.
     */
    void onImMessage(String game, String receiver, String content) {
        if ("com.dorsazo.roulettegame".equals(game)
                && !TextUtils.isEmpty(receiver) && !TextUtils.isEmpty(content)) {
            messageManager.sendMsg(receiver, content);
        }
    }

    void onCancelPlayEnd(String game) {

    }

    void onCancelReadyPrepareNext(String game) {

    }
}
