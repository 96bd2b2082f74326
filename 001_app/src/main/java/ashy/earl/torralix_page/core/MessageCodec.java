/*
 * Encodes and decodes, as org.json objects, the messages that the page player exchanges through
 * its JsonConverter instances. Each converter's toJson casts the incoming Object to one message
 * class and delegates to a typed encode, so passing the wrong class throws ClassCastException.
 * Each fromJson rebuilds that class with opt* getters, so absent keys become defaults ("" for
 * strings, 0 for numbers, false for booleans) instead of errors. If a put throws JSONException,
 * encode prints the stack trace and returns null, and toJson passes that null on to the caller.
 * cacheStatesCodec nests uriStateCodec as the converter for its "cache" list elements.
 */
package ashy.earl.torralix_page.core;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonConverter;
import app.json.JsonUtils;

/**
 * 消息收发协议
 */
abstract class MessageCodec {
    /**
     * Codec for one TorralixPageManager.CacheState, used as the element codec of the "cache" array
     * in cacheStatesCodec. Decoding uses opt* getters, so a missing "uri" becomes "" and a missing
     * "state" becomes 0 rather than failing.
     */
    private static final JsonConverter uriStateCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            // Only a TorralixPageManager.CacheState may be passed here; the cast fails for any
            // other object before encode runs.
            return encode((TorralixPageManager.CacheState) value);
        }

        @Override
        public TorralixPageManager.CacheState fromJson(JSONObject json) {
            return new TorralixPageManager.CacheState(
                    json.optString("uri"),
                    json.optInt("state")
            );
        }

        // Writes exactly the two keys that fromJson reads back, so an encode/decode round trip
        // keeps uri and state unchanged.
        public JSONObject encode(TorralixPageManager.CacheState value) {
            try {
                return new JSONObject().put("uri", value.uri).put("state", value.state);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Gives package code the same shared uriStateCodec instance on every call, so callers can
     * encode or decode single cache entries without a second converter.
     */
    static JsonConverter getUriStateCodec() {
        return uriStateCodec;
    }

    /**
     * Converter for MsgPrepare, the only message shown that carries an id, a type and an initData
     * map.
     */
    static final JsonConverter prepareCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgPrepare) value);
        }

        @Override
        public MsgPrepare fromJson(JSONObject json) {
            // initData is read with optJSONObject, which yields null when the key is absent or is
            // not an object, and that result goes to JsonUtils.toStringMap unchanged; a missing
            // "id" decodes as 0L and a missing "session" as 0.
            return new MsgPrepare(
                    json.optString("playerName"),
                    json.optInt("session"),
                    json.optString("scheduler"),
                    json.optLong("id"),
                    json.optString("type"),
                    JsonUtils.toStringMap(json.optJSONObject("initData"))
            );
        }

        // The key names here must match those read in fromJson one for one, or a value written
        // here is lost and decoded as its default.
        public JSONObject encode(MsgPrepare value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("session", value.session)
                        .put("scheduler", value.scheduler)
                        .put("id", value.id)
                        .put("type", value.type)
                        .put("initData", JsonUtils.mapToJsonObject(value.initData));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Converter for MsgPlayState; both "state" and "msg" are free strings, so an absent value
     * decodes as "".
     */
    static final JsonConverter playStateCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgPlayState) value);
        }

        @Override
        public MsgPlayState fromJson(JSONObject json) {
            return new MsgPlayState(
                    json.optString("playerName"),
                    json.optInt("session"),
                    json.optString("state"),
                    json.optString("msg")
            );
        }

        public JSONObject encode(MsgPlayState value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("session", value.session)
                        .put("state", value.state)
                        .put("msg", value.msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Converter for MsgSwitchPage; startNtpTime and duration travel as JSON numbers and are read
     * with optLong, so a message without them decodes with both set to 0.
     */
    static final JsonConverter switchPageCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgSwitchPage) value);
        }

        @Override
        public MsgSwitchPage fromJson(JSONObject json) {
            return new MsgSwitchPage(
                    json.optString("playerName"),
                    json.optInt("session"),
                    json.optString("style"),
                    json.optLong("startNtpTime"),
                    json.optLong("duration")
            );
        }

        public JSONObject encode(MsgSwitchPage value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("session", value.session)
                        .put("style", value.style)
                        .put("startNtpTime", value.startNtpTime)
                        .put("duration", value.duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    };

    /**
     * Converter for MsgStart, which carries one long, ntpTime, besides the player name and
     * session.
     */
    static final JsonConverter startCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgStart) value);
        }

        @Override
        public MsgStart fromJson(JSONObject json) {
            return new MsgStart(
                    json.optString("playerName"),
                    json.optInt("session"),
                    json.optLong("ntpTime")
            );
        }

        public JSONObject encode(MsgStart value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("session", value.session)
                        .put("ntpTime", value.ntpTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    };

    /**
     * MsgCancelSwitch has the same JSON shape as MsgStop ("playerName" and "session"), so the JSON
     * alone does not tell them apart; the converter the caller picks decides which class is built.
     */
    static final JsonConverter cancelSwitchCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgCancelSwitch) value);
        }

        @Override
        public MsgCancelSwitch fromJson(JSONObject json) {
            return new MsgCancelSwitch(
                    json.optString("playerName"),
                    json.optInt("session")
            );
        }

        public JSONObject encode(MsgCancelSwitch value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("session", value.session);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    };

    /**
     * Converter for MsgStop; its JSON shape is identical to cancelSwitchCodec's, as noted there.
     */
    static final JsonConverter stopCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgStop) value);
        }

        @Override
        public MsgStop fromJson(JSONObject json) {
            return new MsgStop(
                    json.optString("playerName"),
                    json.optInt("session")
            );
        }

        public JSONObject encode(MsgStop value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("session", value.session);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Converter for MsgCacheStates; it has no "session" key and nests uriStateCodec for each entry
     * of the "cache" array.
     */
    static final JsonConverter cacheStatesCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgCacheStates) value);
        }

        @Override
        public MsgCacheStates fromJson(JSONObject json) {
            return new MsgCacheStates(
                    json.optString("playerName"),
                    json.optString("scheduler"),
                    JsonUtils.fromJsonArray(json.optJSONArray("cache"), uriStateCodec)
            );
        }

        public JSONObject encode(MsgCacheStates value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("scheduler", value.scheduler)
                        .put("cache", JsonUtils.listToJsonArray(value.cache, uriStateCodec));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Converter for MsgOkPlay; like MsgCacheStates it has no "session" key, and a missing "okPlay"
     * decodes as false.
     */
    static final JsonConverter okPlayCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgOkPlay) value);
        }

        @Override
        public MsgOkPlay fromJson(JSONObject json) {
            return new MsgOkPlay(
                    json.optString("playerName"),
                    json.optBoolean("okPlay"),
                    json.optString("breakBy")
            );
        }

        public JSONObject encode(MsgOkPlay value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("okPlay", value.okPlay)
                        .put("breakBy", value.breakBy);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Converter for MsgInFront; a missing "inFront" decodes as false and a missing "session" as 0.
     */
    static final JsonConverter inFrontCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return encode((MsgInFront) value);
        }

        @Override
        public MsgInFront fromJson(JSONObject json) {
            return new MsgInFront(
                    json.optString("playerName"),
                    json.optInt("session"),
                    json.optBoolean("inFront")
            );
        }

        public JSONObject encode(MsgInFront value) {
            try {
                return new JSONObject()
                        .put("playerName", value.playerName)
                        .put("session", value.session)
                        .put("inFront", value.inFront);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    };

    /**
     * Immutable holder for a prepare message; the constructor stores the given references, and all
     * fields are final.
     */
    static class MsgPrepare {
        final String playerName;
        final int session;
        final String scheduler;
        final long id;
        final String type;
        /**
         * Raw HashMap; the constructor keeps the map it is given, so changes made to it later
         * through another reference are seen by this message.
         */
        final HashMap initData;

        MsgPrepare(String playerName, int session, String scheduler,
                   long id, String type, HashMap initData) {
            this.playerName = playerName;
            this.session = session;
            this.scheduler = scheduler;
            this.id = id;
            this.type = type;
            this.initData = initData;
        }

        @Override
        public String toString() {
            return "MsgPrepare{" +
                    "playerName='" + playerName + '\'' +
                    ", session=" + session +
                    ", scheduler='" + scheduler + '\'' +
                    ", id=" + id +
                    ", type='" + type + '\'' +
                    ", initData=" + initData +
                    '}';
        }
    }

    /**
     * Immutable result message; okPlay is the yes/no answer and breakBy is a string carried next
     * to it.
     */
    static class MsgOkPlay {
        final String playerName;
        final boolean okPlay;
        final String breakBy;

        MsgOkPlay(String playerName, boolean okPlay, String breakBy) {
            this.playerName = playerName;
            this.okPlay = okPlay;
            this.breakBy = breakBy;
        }

        @Override
        public String toString() {
            return "MsgOkPlay{" +
                    "playerName='" + playerName + '\'' +
                    ", okPlay=" + okPlay +
                    ", breakBy='" + breakBy + '\'' +
                    '}';
        }
    }

    /**
     * Immutable message pairing a session with a boolean inFront flag.
     */
    static class MsgInFront {
        final String playerName;
        final int session;
        final boolean inFront;

        MsgInFront(String playerName, int session, boolean inFront) {
            this.playerName = playerName;
            this.session = session;
            this.inFront = inFront;
        }

        @Override
        public String toString() {
            return "MsgInFront{" +
                    "playerName='" + playerName + '\'' +
                    ", session=" + session +
                    ", inFront=" + inFront +
                    '}';
        }
    }

    /**
     * The only message class here that overrides equals and hashCode, so two instances decoded
     * from equal JSON can compare equal.
     */
    static class MsgCacheStates {
        final String playerName;
        final String scheduler;
        /**
         * Raw List; when built by cacheStatesCodec.fromJson it is whatever JsonUtils.fromJsonArray
         * returned for the "cache" array.
         */
        final List cache;

        MsgCacheStates(String playerName, String scheduler, List cache) {
            this.playerName = playerName;
            this.scheduler = scheduler;
            this.cache = cache;
        }

        @Override
        public boolean equals(Object o) {
            // The exact getClass() check means an instance of a subclass never equals a
            // MsgCacheStates.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MsgCacheStates that = (MsgCacheStates) o;

            // Objects.equals is null-safe, so two null fields count as equal; the cache lists
            // compare by List.equals, which is element by element in order.
            if (!Objects.equals(playerName, that.playerName)) return false;
            if (!Objects.equals(scheduler, that.scheduler)) return false;
            return Objects.equals(cache, that.cache);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal messages hash equally; for example
            // playerName "a" (hash 97) with null scheduler and cache gives 97, then 31*97 = 3007,
            // then 31*3007 = 93217, and all-null fields give 0.
            int result = playerName != null ? playerName.hashCode() : 0;
            result = 31* result + (scheduler != null ? scheduler.hashCode() : 0);
            result = 31* result + (cache != null ? cache.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "MsgCacheStates{" +
                    "playerName='" + playerName + '\'' +
                    ", scheduler='" + scheduler + '\'' +
                    ", cache=" + cache +
                    '}';
        }
    }

    /**
     * Immutable play-state report; state and msg are plain strings with no fixed set of values
     * checked here.
     */
    static class MsgPlayState {
        final String playerName;
        final int session;
        final String state;
        final String msg;

        MsgPlayState(String playerName, int session, String state, String msg) {
            this.playerName = playerName;
            this.session = session;
            this.state = state;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "MsgPlayState{" +
                    "playerName='" + playerName + '\'' +
                    ", session=" + session +
                    ", state='" + state + '\'' +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }

    /**
     * Immutable page-switch message; startNtpTime and duration are longs whose unit is not set by
     * this class.
     */
    static class MsgSwitchPage {
        final String playerName;
        final int session;
        final String style;
        final long startNtpTime;

        final long duration;

        MsgSwitchPage(String playerName, int session, String style, long startNtpTime, long duration) {
            this.playerName = playerName;
            this.session = session;
            this.style = style;
            this.startNtpTime = startNtpTime;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "MsgSwitchPage{" +
                    "playerName='" + playerName + '\'' +
                    ", session=" + session +
                    ", style='" + style + '\'' +
                    ", startNtpTime=" + startNtpTime +
                    ", duration=" + duration +
                    '}';
        }
    }

    /**
     * Immutable start message carrying one ntpTime long.
     */
    static class MsgStart {
        final String playerName;
        final int session;
        final long ntpTime;

        MsgStart(String playerName, int session, long ntpTime) {
            this.playerName = playerName;
            this.session = session;
            this.ntpTime = ntpTime;
        }

        @Override
        public String toString() {
            return "MsgStart{" +
                    "playerName='" + playerName + '\'' +
                    ", session=" + session +
                    ", ntpTime=" + ntpTime +
                    '}';
        }
    }

    /**
     * Immutable message carrying only the player name and the session.
     */
    static class MsgCancelSwitch {
        final String playerName;
        final int session;

        MsgCancelSwitch(String playerName, int session) {
            this.playerName = playerName;
            this.session = session;
        }

        @Override
        public String toString() {
            return "MsgCancelSwitch{" +
                    "playerName='" + playerName + '\'' +
                    ", session=" + session +
                    '}';
        }
    }

    /**
     * Immutable stop message; its fields match MsgCancelSwitch exactly, and only the class type
     * tells the two apart.
     */
    static class MsgStop {
        final String playerName;
        final int session;

        MsgStop(String playerName, int session) {
            this.playerName = playerName;
            this.session = session;
        }

        @Override
        public String toString() {
            return "MsgStop{" +
                    "playerName='" + playerName + '\'' +
                    ", session=" + session +
                    '}';
        }
    }
}
