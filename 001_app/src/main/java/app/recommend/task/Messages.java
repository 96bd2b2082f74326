/*
 * Defines the numeric message types and the payload classes that VsServer and VsClient pass to
 * each other, plus one JsonConverter per payload that turns it into a JSONObject and back. Each
 * codec's toJson casts its argument to one payload class and hands it to encode, which writes the
 * fields key by key. fromJson reads the same keys back with the opt getters of org.json, so an
 * absent key decodes to an empty string, 0 or false and does not throw. The codecs keep no state,
 * so each static instance serves every caller.
 */
package app.recommend.task;

import app.interactive.InteractiveTask;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.recommend2.TaskDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Messages {
    // Server to Client
    public static final int TYPE_CHG_ACTION_PLAY = 122;
    /**
     * VsClient.handleServerMsg handles this type by calling onDisplay on each registered
     * InteractiveCallback, without reading the payload.
     */
    public static final int TYPE_DISPLAY2CLIENT = 129;

    // Client to Server
    public static final int TYPE_CLICK_EVENT = 126;
    /**
     * This type travels both ways. VsClient sends it, VsServer broadcasts every one it receives
     * back to all clients, and VsClient then hands it to ListenerHub.
     */
    public static final int TYPE_EXPORT_DEVICE = 125;
    public static final int TYPE_IM_COME = 128;
    public static final int TYPE_NO_TRIGGER = 127;
    public static final int TYPE_PLAY_STATE = 124;
    public static final int TYPE_REPLY_ADMISSION = 123;

    /**
     * VsClient sends this each time its module becomes active, carrying its okPlay flag.
     */
    public static final int TYPE_OK_PLAY = 121;

    public static final String FIELD_ACTION = "action";
    /**
     * Only actionPlayCodec and noTriggerCodec use this constant. clickEventCodec and
     * exportDeviceCodec spell "screenID" literally, while playStateCodec, triggerAdmissionCodec
     * and imComeCodec use "screenId", so a key changed in one encode must be changed in that
     * codec's fromJson too.
     */
    public static final String FIELD_SCREEN_ID = "screenID";

    /**
     * Maps MsgClickEvent to the keys labelValue and screenID. A message without screenID decodes
     * with screenId 0.
     */
    public static final JsonConverter clickEventCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            // A payload of any other class throws ClassCastException here, and the same holds for
            // every codec in this class.
            return encode((MsgClickEvent) object);
        }

        @Override
        public MsgClickEvent fromJson(JSONObject json) {
            return new MsgClickEvent(json.optString("labelValue"), json.optLong("screenID"));
        }

        // encode is public, but the field's static type is JsonConverter, so outside this
        // anonymous class it is reached only through toJson.
        public JSONObject encode(MsgClickEvent obj) {
            try {
                // JSONObject.put with a null value removes the key rather than storing null, so a
                // null labelValue comes back from fromJson as an empty string.
                return new JSONObject().put("labelValue", obj.labelValue).put("screenID", obj.screenId);
            } catch (JSONException e) {
                // JSONException is checked, so it is rethrown unchecked and toJson needs no throws
                // clause. Every encode below follows the same pattern.
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Holds a single boolean. A message without okPlay decodes as false, that is, as not ready.
     */
    public static final JsonConverter okPlayCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgOkPlay) object);
        }

        @Override
        public MsgOkPlay fromJson(JSONObject json) {
            return new MsgOkPlay(json.optBoolean("okPlay"));
        }

        public JSONObject encode(MsgOkPlay msgOkPlay) {
            try {
                return new JSONObject().put("okPlay", msgOkPlay.okPlay);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Carries four keys: state, taskId, screenId and type. fromJson passes them in the
     * constructor's order, (state, taskId, screenId, type).
     */
    public static final JsonConverter playStateCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgPlayState) object);
        }

        @Override
        public MsgPlayState fromJson(JSONObject json) {
            return new MsgPlayState(json.optString("state"), json.optInt("taskId"), json.optLong("screenId"), json.optInt("type"));
        }

        public JSONObject encode(MsgPlayState msg) {
            try {
                return new JSONObject().put("state", msg.state).put("taskId", msg.taskId).put("screenId", msg.screenId).put("type", msg.type);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * fromJson passes screenId, deviceType and value in constructor order.
     * VsClient.sendTriggerAdmission takes value first and reorders the arguments when it builds
     * the message.
     */
    public static final JsonConverter triggerAdmissionCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgTriggerAdmission) object);
        }

        @Override
        public MsgTriggerAdmission fromJson(JSONObject json) {
            return new MsgTriggerAdmission(json.optLong("screenId"), json.optString("deviceType"), json.optString("value"));
        }

        public JSONObject encode(MsgTriggerAdmission msg) {
            try {
                return new JSONObject().put("screenId", msg.screenId).put("deviceType", msg.deviceType).put("value", msg.value);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * The action is a nested object under FIELD_ACTION. It is converted by
     * TaskDataHelper.contentCodec through JsonUtils, so its inner format follows that codec, not
     * this file.
     */
    public static final JsonConverter actionPlayCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgActionPlay) object);
        }

        @Override
        public MsgActionPlay fromJson(JSONObject json) {
            // optJSONObject yields null when "action" is missing or is not an object, and that
            // null is passed to JsonUtils.fromJsonObject. The result is cast to NewActionData.
            return new MsgActionPlay((InteractiveTask.NewActionData) JsonUtils.fromJsonObject(json.optJSONObject(FIELD_ACTION), TaskDataHelper.contentCodec), json.optLong(FIELD_SCREEN_ID));
        }

        public JSONObject encode(MsgActionPlay msg) {
            try {
                return new JSONObject().put(FIELD_ACTION, JsonUtils.toJsonObject(msg.action, TaskDataHelper.contentCodec)).put(FIELD_SCREEN_ID, msg.screenId);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * cmd and params travel as plain strings, and params is not parsed here.
     */
    public static final JsonConverter imComeCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgImCome) object);
        }

        @Override
        public MsgImCome fromJson(JSONObject json) {
            return new MsgImCome(json.optLong("screenId"), json.optString("cmd"), json.optString("params"));
        }

        public JSONObject encode(MsgImCome msgImCome) {
            try {
                return new JSONObject().put("screenId", msgImCome.screenId).put("cmd", msgImCome.cmd).put("params", msgImCome.params);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * The constructor order (deviceType, labelValue, screenId) matches the key order written by
     * encode.
     */
    public static final JsonConverter exportDeviceCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgExportDevice) object);
        }

        @Override
        public MsgExportDevice fromJson(JSONObject json) {
            return new MsgExportDevice(json.optString("deviceType"), json.optString("labelValue"), json.optLong("screenID"));
        }

        public JSONObject encode(MsgExportDevice msgExportDevice) {
            try {
                return new JSONObject().put("deviceType", msgExportDevice.deviceType).put("labelValue", msgExportDevice.labelValue).put("screenID", msgExportDevice.screenId);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Carries only a screen id, under FIELD_SCREEN_ID.
     */
    public static final JsonConverter noTriggerCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgNoTrigger) object);
        }

        @Override
        public MsgNoTrigger fromJson(JSONObject json) {
            return new MsgNoTrigger(json.optLong(FIELD_SCREEN_ID));
        }

        public JSONObject encode(MsgNoTrigger msg) {
            try {
                return new JSONObject().put(FIELD_SCREEN_ID, msg.screenId);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * recommendState is a free-form string, and the TYPE_DISPLAY2CLIENT handler in VsClient does
     * not read it.
     */
    public static final JsonConverter clientDisplayCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object object) {
            return encode((MsgClientDisplay) object);
        }

        @Override
        public MsgClientDisplay fromJson(JSONObject json) {
            return new MsgClientDisplay(json.optString("recommendState"));
        }

        public JSONObject encode(MsgClientDisplay msgClientDisPlay) {
            try {
                return new JSONObject().put("recommendState", msgClientDisPlay.recommendState);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Immutable click report holding the label value and the id of the screen it came from.
     * VsClient fills labelValue from its gid argument.
     */
    public static class MsgClickEvent {
        public final String labelValue;
        public final long screenId;

        public MsgClickEvent(String value, long screenId) {
            labelValue = value;
            this.screenId = screenId;
        }

        public String toString() {
            return "MsgClickEvent{labelValue='" + this.labelValue + '\'' + ", screenID=" + this.screenId + '}';
        }
    }

    public static class MsgExportDevice {
        public final String deviceType;
        public final String labelValue;
        public final long screenId;

        /**
         * The first argument is stored as deviceType, so callers must pass the device type before
         * the label value.
         */
        public MsgExportDevice(String callType, String labelValue, long screenId) {
            this.deviceType = callType;
            this.labelValue = labelValue;
            this.screenId = screenId;
        }

        public String toString() {
            return "MsgExportDevice{deviceType='" + deviceType + '\'' + ", labelValue='" + labelValue + '\'' + ", screenID=" + screenId + '}';
        }
    }

    /**
     * Immutable record of a command and its parameter string for one screen, sent by
     * VsClient.sendImCome.
     */
    public static class MsgImCome {
        public final long screenId;
        public final String cmd;
        public final String params;

        public MsgImCome(long screenId, String cmd, String params) {
            this.screenId = screenId;
            this.cmd = cmd;
            this.params = params;
        }

        public String toString() {
            return "MsgImCome{screenId=" + this.screenId + ", cmd='" + this.cmd + '\'' + ", params='" + this.params + '\'' + '}';
        }
    }

    /**
     * Carries the screen id for which no trigger happened. VsClient keeps at most one of these
     * while its module is inactive.
     */
    public static class MsgNoTrigger {
        public final long screenId;

        public MsgNoTrigger(long screenID) {
            this.screenId = screenID;
        }

        public String toString() {
            return "MsgNoTrigger{screenID=" + this.screenId + '}';
        }
    }

    public static class MsgPlayState {
        public final String state;
        public final long taskId;
        public final long screenId;
        public final int type;

        /**
         * The constructor is package-private, so only code in this package, such as playStateCodec
         * and VsClient.sendPlayState, creates these.
         */
        MsgPlayState(String state, long taskId, long screenId, int type) {
            this.state = state;
            this.taskId = taskId;
            this.screenId = screenId;
            this.type = type;
        }

        public String toString() {
            return "MsgPlayState{state='" + this.state + '\'' + ", taskId=" + this.taskId + ", screenId=" + this.screenId + ", type=" + this.type + '}';
        }
    }

    public static class MsgTriggerAdmission {
        public final long screenId;
        public final String deviceType;
        public final String value;

        /**
         * The constructor is package-private. It is built by triggerAdmissionCodec and by
         * VsClient.sendTriggerAdmission.
         */
        MsgTriggerAdmission(long screenId, String deviceType, String value) {
            this.screenId = screenId;
            this.deviceType = deviceType;
            this.value = value;
        }

        public String toString() {
            return "MegTriggerAdmission{screenId=" + this.screenId + ", deviceType='" + this.deviceType + '\'' + ", value='" + this.value + '\'' + '}';
        }
    }

    /**
     * Its fields are package-private. VsClient reads screenId and action directly and checks
     * action for null before using it.
     */
    public static class MsgActionPlay {
        final InteractiveTask.NewActionData action;
        final long screenId;

        MsgActionPlay(InteractiveTask.NewActionData action, long screenId) {
            this.action = action;
            this.screenId = screenId;
        }

        public String toString() {
            return "MsgActionPlay{action=" + this.action + ", screenID=" + this.screenId + '}';
        }
    }

    /**
     * The class is package-private. VsClient builds one in onActiveChanged from its okPlay flag.
     */
    static class MsgOkPlay {
        final boolean okPlay;

        MsgOkPlay(boolean ok) {
            this.okPlay = ok;
        }

        public String toString() {
            return "MsgOkPlay{okPlay=" + this.okPlay + '}';
        }
    }

    /**
     * Payload of TYPE_DISPLAY2CLIENT. Its toString label differs from the class name.
     */
    public static class MsgClientDisplay {
        public final String recommendState;

        public MsgClientDisplay(String msg) {
            recommendState = msg;
        }

        @Override
        public String toString() {
            return "ClientDisPlay{" +
                    "recommendState='" + recommendState + '\'' +
                    '}';
        }
    }
}
