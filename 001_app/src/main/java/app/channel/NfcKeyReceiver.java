/*
 * Listens for key-input broadcasts and turns recognised codes from one specific reader into a
 * brand display message sent through the IM client. init registers the receiver on the app
 * context, and start passes the ScreenManager singleton to the inherited initAfter.
 */
package app.channel;

import com.dorsazo.player.base.app.AppContext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import app.core.Logger2;

import app.im.ImClient;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

public class NfcKeyReceiver extends AppBase {
    private static volatile NfcKeyReceiver instance;

    private NfcKeyReceiver(){
    }

    public static NfcKeyReceiver getInstance(){
        if(instance != null){
            return instance;
        }
        synchronized(NfcKeyReceiver.class){
            if(instance == null){
                instance = new NfcKeyReceiver();
            }
        }
        return instance;
    }


    @Override
    protected void init() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing vid or pid extra defaults to 0, which never matches the accepted pair,
                // so such intents are dropped.
                int deviceVid = intent.getIntExtra("vid", 0);
                int devicePid = intent.getIntExtra("pid", 0);
                String content = intent.getStringExtra("content");
                String deviceType = intent.getStringExtra("device_type");

                Logger2.debug("DemoBrandNfc", "new key, vid["+ deviceVid +"]"
                        + " pid[" + devicePid + "]"
                        + " type{"+ deviceType + "]: "
                        + content);

                if (content == null || deviceType == null) {
                    return;
                }
                // Only one vendor and product id pair is accepted.
                if (deviceVid != 7851 || devicePid != 9250) {
                    return;
                }

                String image="";

                // The trimmed content picks the image; for example, " 222333 " gives "brand_2".
                // Any other code leaves image empty, and the broadcast is ignored.
                switch (content.trim()){
                    case "123456":
                        image = "brand_3";
                        break;
                    case "222333":
                        image = "brand_2";
                        break;
                    case "555666":
                        image = "brand_1";
                        break;
                    default:
                        break;
                }
                if (TextUtils.isEmpty(image)) {
                    return;
                }
                String animation = "animation_1";
                // For "brand_2" this builds brand:{"animation":"animation_1","image":"brand_2"};
                // the animation is always animation_1.
                String formatMsg = "brand:{\"animation\":\"" +animation+"\",\"image\":\"" +image+"\"}";
                ImClient.getInstance().sendMsg("device@im.example", formatMsg);
            }
        };
        IntentFilter filter = new IntentFilter("action.inputevent.askeyboard");
        // From Android 13 on, a dynamically registered receiver must declare whether it is
        // exported; exporting lets broadcasts from other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(receiver, filter);
        }
    }


    public void start(){
        initAfter(ScreenManager.getInstance());
    }
}
