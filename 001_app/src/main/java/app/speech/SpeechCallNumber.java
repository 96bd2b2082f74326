/*
 * Turns queue-calling commands into speech and screen updates for a recommendation player.
 * Commands arrive as JSON from the IM client, handled by handleSpeechMessage, or from interactive
 * key updates, handled by handleCallMessage only while a recommendation plays or prepares. Both
 * post work to one main-looper Handler, which speaks text through TtsSpeakClient, reports the
 * called number, runs display JavaScript in web players or stops playback. Spoken wording comes
 * from a page template fetched with window.getCallText(). While a recommendation is only
 * preparing, a call is parked in the pending fields and replayed by onCallTextReceived. The
 * instance is a lazy singleton, and init must run before any report is sent, since it sets
 * reportManager.
 */
package app.speech;

import app.cover2.Section;
import app.im.ImClient;
import app.im.MessageListener;
import app.interactive.InteractiveContents;
import app.interactive.InteractiveTask;
import app.core.Logger2;
import app.recommend.RecommendController;
import app.report.ReportManager;
import app.player.recommend.RecommendPlayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.GrantPermissionModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorsazo.player.base.app.AppContext;
import app.interaction.InteractiveCallback;
import app.interaction.InteractiveTaskManager;
import tags.LogTags;
import app.pair.KeyValue;

public class SpeechCallNumber extends AppBase {
    private static volatile SpeechCallNumber instance;
    /**
     * Message codes for the handler: 0 stops the recommendation, 1 is cleared whenever playback
     * stops, 2 speaks a call and 3 runs display JavaScript; code 4, which restores the saved
     * volume, has no named constant.
     */
    private final int stopWhat = 0;
    private final int timeoutWhat = 1;
    private final int speakWhat = 2;
    private final int jsWhat = 3;
    /**
     * All speech, volume and JavaScript work goes through this main-looper Handler and is
     * dispatched on msg.what, so it runs in posting order on the main thread; senders give their
     * delays in seconds.
     */
    Handler handler = new Handler(AppContext.getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == stopWhat) {
                handler.removeMessages(timeoutWhat);
                getPlayerControllerOf(SpeechCallNumber.this).stopPlay();
            }

            if (msg.what == speakWhat) {
                Bundle bundle = msg.getData();
                Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] mHandler what 2 speek bundle:" + bundle);
                if (bundle != null) {
                    String voiceConent = bundle.getString("voice_conent");
                    String voiceType = bundle.getString("voice_type");
                    Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] mHandler what 2 speek voice_content:" + voiceConent);
                    if (!TextUtils.isEmpty(voiceConent)) {
                        // Speech and the report both need an audio manager; when there is none,
                        // the whole message is ignored, report included.
                        if (getAudioManager(SpeechCallNumber.this) != null) {
                            // The current music volume is recorded only while volumeAdjustable is
                            // true; message 4 later writes savedVolume back to the stream.
                            if (isVolumeAdjustable(SpeechCallNumber.this)) {
                                setSavedVolume(SpeechCallNumber.this, getAudioManager(SpeechCallNumber.this).getStreamVolume(AudioManager.STREAM_MUSIC));
                            }
                            // Voice code "1" is sent only for "male"; any other value, including a
                            // missing one, gives "0".
                            if (TextUtils.equals(voiceType, "male")) {
                                TtsSpeakClient.getInstance().speak(voiceConent, "1");
                            } else {
                                TtsSpeakClient.getInstance().speak(voiceConent, "0");
                            }

                            // The first digit run in the text is the called number. For example,
                            // "请12号到3号窗口" gives 12, and text with no digits gives -1, which skips
                            // the report.
                            int calledNum = extractDigitsOf(SpeechCallNumber.this, voiceConent);
                            Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] getDigitFromStr number:" + calledNum);
                            if (calledNum != -1) {
                                reportCallOrderOf(SpeechCallNumber.this, calledNum);
                            }

                        }
                    }
                }
            }

            if (msg.what == jsWhat) {
                // The player list is read first, but the JavaScript runs only while a
                // recommendation is playing or preparing; otherwise the message is dropped.
                List list = getTextBuilder(SpeechCallNumber.this).getPlayers();
                if (getPlayerControllerOf(SpeechCallNumber.this).currentPlayingInfo() != null || getPlayerControllerOf(SpeechCallNumber.this).currentPreparingInfo() != null){
                    String js = msg.getData().getString("js");
                    getTextBuilder(SpeechCallNumber.this).runJsOnWeb(list, js);
                }
            }

            // Message 4 re-enables volume saving and sets the music stream back to savedVolume
            // with no UI flags.
            if (msg.what == 4) {
                Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [mHandler] == 4");
                setVolumeAdjustable(SpeechCallNumber.this, true);
                getAudioManager(SpeechCallNumber.this).setStreamVolume(AudioManager.STREAM_MUSIC, getSavedVolume(SpeechCallNumber.this), 0);
            }
        }
    };
    private RecommendPlayer playerController;
    private SpeekCallNumTemplatePlayListener textBuilder;
    private AssetFileDescriptor assetFd = null;
    private AudioTrack audioTrack;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Music volume to restore after a call; written by playAsset and by speak messages, read by
     * the completion listener and by message 4.
     */
    private int savedVolume = 1;
    /**
     * Gates whether a speak message overwrites savedVolume.
     */
    private boolean volumeAdjustable = true;
    /**
     * Section from the latest interactive content update; only the first entry of each update is
     * kept.
     */
    private Section section = null;
    /**
     * Call template text from the page. A non-empty value skips the JavaScript query, and each
     * finished call clears it, so the next call fetches it again.
     */
    private String callText;
    /**
     * Parked-call state, used when a call cannot go ahead yet: pendingCall marks that one is
     * waiting, and pendingDeviceCall chooses speakContent over speakCallNumber on replay. Only one
     * call is held, so a later parked call replaces an earlier one.
     */
    private boolean pendingDeviceCall;
    private boolean pendingCall;
    private String pendingText;
    private String pendingVoiceType;
    private int pendingDelay;
    private int pendingNumber;
    private String pendingText2;
    /**
     * IM messages are parsed into control JSON and passed to handleSpeechMessage; state changes
     * are only logged.
     */
    MessageListener imListener = new MessageListener() {
        @Override
        public void onNewMsg(String fromUser, String msgBody) {
            handleSpeechMessageOf(SpeechCallNumber.this, ImClient.parseControlMsg(msgBody));
        }

        @Override
        public void onStateChanged(int newState) {
            Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [onImStateChange] state:" + newState);
        }
    };
    /**
     * Recent calls as number and window pairs, created on the first device call and capped at
     * four.
     */
    private ArrayList<KeyValue> callQueue = null;
    /**
     * Player that textBuilder is registered on; see setPlayer.
     */
    private ItemPlayer player;


    /**
     * The constructor wires textBuilder's callback to onCallTextReceived, so call text reported by
     * the template player can release a parked call.
     */
    private SpeechCallNumber() {
        playerController = new RecommendPlayer();
        textBuilder = new SpeekCallNumTemplatePlayListener();
        textBuilder.setCallback(text -> onCallTextReceived(text));
        initAudio();
    }

    /**
     * Handles a "wddzp_calling_change" command from a key update. Without device_num it may speak
     * a numbered audio call and then refreshes the three call numbers on screen; with device_num
     * it builds a spoken window call and redraws the recent-call list. Any other cmd, or a missing
     * notes object, is ignored.
     */
    private void handleCallMessage(JSONObject message) {
        if (message != null) {
            String cmd = message.optString("cmd", null);
            if (TextUtils.equals(cmd, "wddzp_calling_change")) {
                Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [onNewMessage]    message:" + message);
                JSONObject notesObj = message.optJSONObject("notes");
                if (notesObj != null) {
                    String deviceNum;
                    if (!notesObj.has("device_num")) {
                        String voice_switch = notesObj.optString("voice_switch", null);
                        if (TextUtils.equals(voice_switch, "on")) {
                            String voiceContent = notesObj.optString("voice_conent", null);
                            String voiceType = notesObj.optString("voice_type", "female");
                            int voiceDelayTime = notesObj.optInt("voice_delay_tm", 0);
                            Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [keyUpdateCallContent]    voice_conent:" + voiceContent);
                            if (!TextUtils.isEmpty(voiceContent)) {
                                // The number is the text between the first character and the first
                                // "号". For "A12号", indexOf gives 3 and substring(1, 3) gives "12".
                                // When "号" is absent or sits at index 0 or 1, the substring is
                                // empty and nothing is spoken.
                                int indexOf = voiceContent.indexOf("号");
                                String substring = indexOf > 1 ? voiceContent.substring(1, indexOf) : "";
                                if (!TextUtils.isEmpty(substring) && TextUtils.isDigitsOnly(substring)) {
                                    int callNum = Integer.parseInt(substring);
                                    String callContent;
                                    // Pads the number to three digits to form a clip name: 5 gives
                                    // v005, 12 gives v012 and 123 gives v123; longer numbers are
                                    // kept whole.
                                    if (callNum < 10) {
                                        callContent = "v00" + callNum;
                                    } else if (callNum < 100) {
                                        callContent = "v0" + callNum;
                                    } else {
                                        callContent = "v" + callNum;
                                    }

                                    Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [keyUpdateCallContent]    callContent:" + callContent);
                                    speakCallNumber(callContent, voiceType, voiceDelayTime, callNum);
                                }
                            }
                        }
                        // The display is updated even when the voice switch is off. Values are
                        // passed in the order no1_ready, no2_wait, no2_ready, and a missing key
                        // gives null.
                        String callNo1Msg = notesObj.optString("no1_ready", null);
                        String callNo2Ready = notesObj.optString("no2_wait", null);
                        String callNo2Wait = notesObj.optString("no2_ready", null);
                        String js = textBuilder.updateCallNum(callNo1Msg, callNo2Ready, callNo2Wait);
                        Bundle jsBundle = new Bundle();
                        jsBundle.putString("js", js);
                        // Posted with no delay, so the screen changes ahead of any speech delayed
                        // by voice_delay_tm.
                        sendHandlerMessage(jsWhat, 0, jsBundle);
                    } else {

                        if (callQueue == null) {
                            callQueue = new ArrayList<>();
                        }

                        // optString without a default gives an empty string for a missing key, and
                        // the spoken text then has an empty number.
                        deviceNum = notesObj.optString("device_num");
                        String callNum = notesObj.optString("no1_ready");
                        int voiceDelayTime = notesObj.optInt("voice_delay_tm", 0);
                        // For no1_ready "12" and device_num "3", the text is "请12号到3号窗口", and the
                        // speak handler later pulls 12 from it for the report. Speech waits
                        // voice_delay_tm seconds, which defaults to 0.
                        String msgText = "请" + callNum + "号到" + deviceNum + "号窗口";
                        String voiceType = notesObj.optString("voice_type", "female");
                        Bundle bundle = new Bundle();
                        bundle.putString("voice_conent", msgText);
                        bundle.putString("voice_type", voiceType);
                        sendHandlerMessage(speakWhat, voiceDelayTime, bundle);

                        KeyValue value = new KeyValue(callNum, deviceNum);
                        // Keeps the four latest calls: adding a fifth first drops the oldest at
                        // index 0.
                        if (callQueue.size() == 4) {
                            callQueue.remove(0);
                        }
                        callQueue.add(value);

                        String js = textBuilder.buildNotifyJson(callQueue);
                        Bundle jsBundle = new Bundle();
                        jsBundle.putString("js", js);
                        sendHandlerMessage(jsWhat, 0, jsBundle);
                    }

                }
            }
        }
    }

    /**
     * Runs when textBuilder reports call text and does nothing unless a call is parked. It caches
     * the text in callText and replays the parked call, which then uses the cached template, when
     * non-empty, instead of querying the page.
     */
    private void onCallTextReceived(String text) {
        if(pendingCall) {
            callText = text;
            if(pendingDeviceCall){
                speakContent(pendingVoiceType, pendingDelay,pendingText2, pendingText);
            }else{
                speakCallNumber(pendingText, pendingVoiceType, pendingDelay, pendingNumber);
            }
        }
    }

    /**
     * Speaks a numbered call, and only while a recommendation is playing or preparing; otherwise
     * nothing happens. With a cached template it goes on at once. While a recommendation is only
     * preparing, it parks the call for onCallTextReceived. While one is playing, it asks the page
     * for window.getCallText() and finishes in the callback.
     */
    private void speakCallNumber(final String callContent, final String voiceType, final int voiceDelayTime, final int callNum) {
        {
            if (getPlayerControllerOf(SpeechCallNumber.this).currentPlayingInfo() != null || getPlayerControllerOf(SpeechCallNumber.this).currentPreparingInfo() != null) {
                ScheduleInfo playingInfo = getPlayerControllerOf(SpeechCallNumber.this).currentPlayingInfo();
                if(!TextUtils.isEmpty(callText)) {
                    playOrSpeak(callContent, voiceType, voiceDelayTime, callNum, callText);
                }else {
                    if (playingInfo == null) {
                        pendingCall = true;
                        pendingDeviceCall = false;
                        pendingText = callContent;
                        pendingVoiceType = voiceType;
                        pendingDelay = voiceDelayTime;
                        pendingNumber = callNum;
                        return;
                    } else {
                        if (pendingCall) {
                            pendingCall = false;
                        }
                    }
                    ((SectionItem) playingInfo.item).runJsOnWebWithCallback("window.getCallText()", new ValueCallback<String>() {

                        public void receiveText(String text) {
                            playOrSpeakOf(SpeechCallNumber.this, callContent, voiceType, voiceDelayTime, callNum, text);
                        }

                        @Override
                        public void onReceiveValue(String value) {
                            receiveText(value);
                        }
                    });
                }
            }
        }
    }

    /**
     * Speaks a window call through speakWithFallback. Unlike speakCallNumber, it also parks the
     * call when nothing is playing or preparing, not only when a recommendation is preparing;
     * parked calls are replayed by onCallTextReceived.
     */
    private void speakContent(String voiceType, int voiceDelayTime, String callNumberText, String content) {
        if (getPlayerControllerOf(SpeechCallNumber.this).currentPlayingInfo() == null && getPlayerControllerOf(SpeechCallNumber.this).currentPreparingInfo() == null) {
            pendingCall = true;
            pendingDeviceCall = true;
            pendingText = content;
            pendingVoiceType = voiceType;
            pendingDelay = voiceDelayTime;
            pendingText2 = callNumberText;
            return;
        }
        ScheduleInfo playingInfo = getPlayerControllerOf(SpeechCallNumber.this).currentPlayingInfo();
        if(!TextUtils.isEmpty(callText)){
            speakWithFallback(voiceType, voiceDelayTime, callNumberText, content, callText);
        }else {
            if(playingInfo == null){
                pendingCall = true;
                pendingDeviceCall = true;
                pendingText = content;
                pendingVoiceType = voiceType;
                pendingDelay = voiceDelayTime;
                pendingText2 = callNumberText;
                return;
            }else {
                if(pendingCall) {
                    pendingCall = false;
                }
            }
            ((SectionItem) playingInfo.item).runJsOnWebWithCallback("window.getCallText()", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String text) {
                    speakWithFallbackOf(SpeechCallNumber.this, voiceType, voiceDelayTime, callNumberText, content, text);
                }
            });
        }
    }

    /**
     * Sends a call_order report with a Unix timestamp in seconds and the called number in
     * act_info, with table left empty. If a put fails, the partly built object is still reported.
     */
    private void reportCallOrder(int calledNum) {
        JSONObject callOrderJsonObject = new JSONObject();
        JSONObject actInfoJsonObject = new JSONObject();
        try {
            callOrderJsonObject.put("provider", "example_provider");
            callOrderJsonObject.put("act_type", "call");
            callOrderJsonObject.put("act_ts", System.currentTimeMillis() / 1000);
            actInfoJsonObject.put("table", "");
            actInfoJsonObject.put("number", calledNum);
            callOrderJsonObject.put("act_info", actInfoJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [reportData] callOrderJsonObject:" + callOrderJsonObject.toString());
        reportManager.report("call_order", callOrderJsonObject.toString());
    }

    /**
     * The delay is in seconds; multiplying by 1000L keeps the milliseconds in long arithmetic, so
     * large delays do not wrap.
     */
    private void sendHandlerMessage(int what, int delay, Bundle bundle) {
        Message message = handler.obtainMessage();
        message.what = what;
        message.setData(bundle);
        handler.sendMessageDelayed(message, delay * 1000L);
    }

    /**
     * Like sendHandlerMessage but without data; sourceSetId is used as a delay in seconds. The
     * 2147483647 used for an unlimited display becomes about 2.1e12 ms in long arithmetic.
     */
    private void sendDelayedMessage(int what, long sourceSetId) {
        Message message = handler.obtainMessage();
        message.what = what;
        handler.sendMessageDelayed(message, sourceSetId * 1000);
    }

    /**
     * Plays a bundled mp3 from assets, raising the music volume for the clip and restoring it on
     * completion. An error while opening or preparing the asset is printed, and nothing is played.
     */
    private void playAsset(final String assetName) {
        try {
            // Captured before the volume is raised, so the completion listener can put it back.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            assetFd = AppContext.getContext().getAssets().openFd(assetName);
            // reset returns the shared player to idle, so a new source can be set after an earlier
            // clip.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
            assetFd.close();
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Boosts the volume relative to the saved level. On a 0 to 100 stream, 30
                    // becomes 60 and anything above 50 becomes 100. On other streams, 0 becomes
                    // 14, and 1 or higher becomes 15.
                    int volume = 15;
                    if (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) == 100) {
                        if (savedVolume <= 50) {
                            volume = savedVolume * 2;
                        } else {
                            volume = 100;
                        }
                    } else {
                        if (savedVolume <= 1) {
                            volume = savedVolume + 14;
                        } else {
                            volume = 15;
                        }
                    }


                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    mp.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes a numbered call. When the template contains "##", the placeholder is replaced by
     * the clip name and every "v" is then removed from the whole text, so "请##号" with "v012" gives
     * "请012号". That text is spoken after the delay and reported as 12 by the handler. Without a
     * usable template, v012.mp3 plays at once and the number is reported here.
     */
    private void playOrSpeak(final String callContent, final String voiceType, final int voiceDelayTime, final int callNum, String text) {
        if (!TextUtils.isEmpty(text)) {
            if (text.contains("##")) {
                String msgText = text.replace("##", callContent).replace("v", "");
                Bundle bundle = new Bundle();
                bundle.putString("voice_conent", msgText);
                bundle.putString("voice_type", voiceType);
                sendHandlerMessage(speakWhat, voiceDelayTime, bundle);
            } else {
                playAsset(callContent + ".mp3");
                reportCallOrder(callNum);
            }
        } else {
            playAsset(callContent + ".mp3");
            reportCallOrder(callNum);
        }
        // Clearing callText makes the next call fetch the template again, and clearing pendingCall
        // stops a later onCallTextReceived from replaying this call.
        callText = "";
        if(pendingCall){
            pendingCall = false;
        }
    }

    /**
     * Finishes a window call. With "##" in the template, "请##号到窗口" and callNumberText "12" give
     * "请12号到窗口"; otherwise the raw content is spoken, and a null content is dropped by the
     * handler. Speech waits voiceDelayTime seconds, and the state is cleared as in playOrSpeak.
     */
    private void speakWithFallback(String voiceType, int voiceDelayTime, String callNumberText, String content, String text) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(text) && text.contains("##")) {
            String msgText = text.replace("##", callNumberText);
            bundle.putString("voice_conent", msgText);
            bundle.putString("voice_type", voiceType);
            sendHandlerMessage(speakWhat, voiceDelayTime, bundle);
        } else {
            bundle.putString("voice_conent", content);
            bundle.putString("voice_type", voiceType);
            sendHandlerMessage(speakWhat, voiceDelayTime, bundle);
        }
        callText = "";
        if(pendingCall){
            pendingCall = false;
        }
    }

    /**
     * Handles a "wddzp_calling_change" command from IM. With the voice switch on, up to three
     * announcements are queued: no1_ready and no2_ready each go through speakContent with their
     * own number, and a non-empty no2_wait speaks voice_conent unchanged. The on-screen numbers
     * are refreshed whatever the switch says.
     */
    private void handleSpeechMessage(JSONObject message) {
        if (message != null) {
            String cmd = message.optString("cmd", null);
            if (TextUtils.equals(cmd, "wddzp_calling_change")) {
                Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [onNewMessage]    message:" + message);
                JSONObject notesObj = message.optJSONObject("notes");
                if(notesObj != null) {
                    String voice_switch = notesObj.optString("voice_switch", null);
                    if (TextUtils.equals(voice_switch, "on")) {
                        int voiceDelayTime = notesObj.optInt("voice_delay_tm", 0);
                        String voiceContent = notesObj.optString("voice_conent", null);
                        String voiceType = notesObj.optString("voice_type", "female");
                        String callNo2Msg = notesObj.optString("no2_ready", "");
                        String callNo1Msg = notesObj.optString("no2_wait", "");
                        String callNoRest = notesObj.optString("no1_ready", "");
                        if (!TextUtils.isEmpty(callNoRest)) {
                            speakContent(voiceType, voiceDelayTime, callNoRest, voiceContent);
                        }
                        if (!TextUtils.isEmpty(callNo2Msg)) {
                            speakContent(voiceType, voiceDelayTime, callNo2Msg, voiceContent);
                        }
                        if (!TextUtils.isEmpty(callNo1Msg)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("voice_conent", voiceContent);
                            bundle.putString("voice_type", voiceType);
                            sendHandlerMessage(speakWhat, voiceDelayTime, bundle);
                        }
                    }
                    String callNo1Msg = notesObj.optString("no1_ready", null);
                    String callNo2Ready = notesObj.optString("no2_wait", null);
                    String callNo2Wait = notesObj.optString("no2_ready", null);
                    String js = textBuilder.updateCallNum(callNo1Msg, callNo2Ready, callNo2Wait);
                    Bundle jsBundle = new Bundle();
                    jsBundle.putString("js", js);
                    sendHandlerMessage(jsWhat, 0, jsBundle);
                }
            }
        }
    }

    /**
     * Static pass-throughs to private fields and methods, used by the handler and the anonymous
     * callbacks with an explicit instance.
     */
    static int getSavedVolume(SpeechCallNumber context) {
        return context.savedVolume;
    }

    static boolean isVolumeAdjustable(SpeechCallNumber context) {
        return context.volumeAdjustable;
    }

    static AudioManager getAudioManager(SpeechCallNumber context) {
        return context.audioManager;
    }

    static Section getSection(SpeechCallNumber context) {
        return context.section;
    }

    static SpeekCallNumTemplatePlayListener getTextBuilder(SpeechCallNumber context) {
        return context.textBuilder;
    }

    static RecommendPlayer getPlayerControllerOf(SpeechCallNumber context) {
        return context.playerController;
    }

    static void setSavedVolume(SpeechCallNumber context, int savedVolume) {
        context.savedVolume = savedVolume;
    }

    static void setVolumeAdjustable(SpeechCallNumber context, boolean volumeAdjustable) {
        context.volumeAdjustable = volumeAdjustable;
    }

    static void setSection(SpeechCallNumber context, Section section) {
        context.section = section;
    }

    static int extractDigitsOf(SpeechCallNumber context, String digit) {
        return context.extractDigits(digit);
    }

    static void handleCallMessageOf(SpeechCallNumber context, JSONObject message) {
        context.handleCallMessage(message);
    }

    static void reportCallOrderOf(SpeechCallNumber context, int calledNum) {
        context.reportCallOrder(calledNum);
    }

    static void sendDelayedMessageOf(SpeechCallNumber context, int what, long sourceSetId) {
        context.sendDelayedMessage(what, sourceSetId);
    }

    static void playOrSpeakOf(SpeechCallNumber context, String callContent, String voiceType, int voiceDelayTime, int callNum, String text) {
        context.playOrSpeak(callContent, voiceType, voiceDelayTime, callNum, text);
    }

    static void speakWithFallbackOf(SpeechCallNumber context, String voiceType, int voiceDelayTime, String callNumberText, String content, String text) {
        context.speakWithFallback(voiceType, voiceDelayTime, callNumberText, content, text);
    }

    static void handleSpeechMessageOf(SpeechCallNumber context, JSONObject message) {
        context.handleSpeechMessage(message);
    }

    /**
     * Builds a streaming 8 kHz, stereo, 16-bit PCM AudioTrack on the music stream with the minimum
     * buffer size, once per instance.
     */
    private void initAudioTrack() {
        if (this.audioTrack == null) {
            int streamType = AudioManager.STREAM_MUSIC;
            int sampleRateInHz = 8000;
            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int mode = AudioTrack.MODE_STREAM;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            this.audioTrack = new AudioTrack(
                    streamType, sampleRateInHz, channelConfig, audioFormat, minBufferSize, mode);
        }
    }

    /**
     * Parses the first run of digits. For example, "请12号到3号窗口" gives 12, and no digits, or a
     * digit run too large for int, gives -1.
     */
    private int extractDigits(String digit) {
        String regEx = "[0-9]+";

        // 编译正则表达式
        Pattern p = Pattern.compile(regEx);

        Matcher m = p.matcher(digit);

        // Only the first run of digits is kept.
        String str = m.find() ? m.group() : "";

        Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [getDigitFromStr] digit:" + str);

        if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Lazy singleton with double-checked locking; the volatile field lets other threads see the
     * fully built instance.
     */
    public static SpeechCallNumber getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SpeechCallNumber.class) {
            if (instance == null) {
                instance = new SpeechCallNumber();
            }
            return instance;
        }
    }

    /**
     * playAsset uses audioManager and mediaPlayer without null checks, so both are created here,
     * from the constructor.
     */
    private void initAudio() {
        this.audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        initAudioTrack();
    }

    /**
     * Moves textBuilder's listener registration to the given player, removing it from any earlier
     * one, so it listens to at most one player; null only detaches it.
     */
    public void setPlayer(ItemPlayer player) {
        Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [setPlayer]");
        if (player == null) {
            if (this.player != null) {
                this.player.removeListener(textBuilder);
                this.player = null;
            }
            return;
        }
        if (this.player != null) {
            this.player.removeListener(textBuilder);
        }
        this.player = player;
        player.addListener(textBuilder);
    }

    /**
     * Registers for IM messages and interactive task updates and fetches the report manager. The
     * interactive callback starts, times and stops recommendation playback and forwards key
     * updates to handleCallMessage.
     */
    @Override
    protected void init() {
        Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [init]");
        ImClient.getInstance().addListener(imListener);
        reportManager = ReportManager.getInstance();
        InteractiveTaskManager.getInstance().addCallback(new InteractiveCallback() {
            @Override
            public void onContentUpdate(InteractiveTask.Content content, List<InteractiveContents.SingleContent> set, long mSourceSetID, float mDelayTime) {
                if (content != null) {
                    Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [init] InteractiveTask.Content :" + content.toString());
                } else {
                    Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [init] InteractiveTask.Content content is null");
                }

                // Only the first content's section is played, since the loop breaks after one
                // element.
                if (set != null && set.size() > 0) {
                    Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [init] List<InteractiveContents.SingleContent> :" + set.toString());
                    Iterator<InteractiveContents.SingleContent> it = set.iterator();
                    while (it.hasNext()) {
                        InteractiveContents.SingleContent next = it.next();
                        setSection(SpeechCallNumber.this, next.section);
                        break;
                    }
                    Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [init] section :" + getSection(SpeechCallNumber.this).toString());
                    getPlayerControllerOf(SpeechCallNumber.this).playRecommendation(getSection(SpeechCallNumber.this));
                    // Any earlier stop message is removed, so only the newest display time ends
                    // playback; the delay is in seconds.
                    handler.removeMessages(0);
                    //如果是99999，人工设置最大时间限制处理，值为相当于int的最大值
                    if (mDelayTime == 99999f) {
                        sendDelayedMessageOf(SpeechCallNumber.this, 0, 2147483647L);
                    } else {
                        // The cast drops the fraction, so 2.7 seconds becomes 2.
                        sendDelayedMessageOf(SpeechCallNumber.this, 0, (int) mDelayTime);
                    }
                } else {
                    Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [init] List<InteractiveContents.SingleContent> is null or size is 0");
                }
                Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [init] mSourceSetID:" + mSourceSetID + "   mDelayTime:" + mDelayTime);
            }

            @Override
            public void onKeyContentUpdate(String value, String deviceName) {
                Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber]  onKeyContentUpdate :" + value + "   device:" + deviceName);
                try {
                    JSONObject message = new JSONObject(value);
                    // Key updates are ignored unless a recommendation is playing or preparing;
                    // malformed JSON is printed and dropped.
                    if (getPlayerControllerOf(SpeechCallNumber.this).currentPlayingInfo() != null || getPlayerControllerOf(SpeechCallNumber.this).currentPreparingInfo() != null) {
                        handleCallMessageOf(SpeechCallNumber.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Stops playback at once, doing the same work as a stopWhat message; a queued stopWhat
            // message stays in the queue.
            @Override
            public void onDisableAction() {
                Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber]  onDisableAction");
                handler.removeMessages(timeoutWhat);
                getPlayerControllerOf(SpeechCallNumber.this).stopPlay();
            }
        });
    }

    /**
     * Hands initialisation to initAfter, along with the recommendation controller and the
     * permission module.
     */
    public void start() {
        Logger2.debugFormat(LogTags.TAG, "%s", "[SpeekCallNumber] [start]");
        initAfter(
                RecommendController.getInstance(),
                GrantPermissionModule.getInstance()
        );
    }

    public RecommendPlayer getPlayerHelper() {
        return playerController;
    }

    /**
     * Set in init and used by reportCallOrder, so it stays null until init runs.
     */
    private ReportManager reportManager = null;
}
