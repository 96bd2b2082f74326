/*
 * Converts four kinds of cache-coordination messages to and from packets of type 4, whose id picks
 * the message kind and whose payload is a JSON object in the platform default charset. The static
 * encode and decode switch on that id and delegate to one JsonCodec instance per kind. Each
 * codec's toJson/fromJson defines the field-to-key mapping, and the shared helpers in JsonCodec
 * handle nested lists. MessageFormatter renders the same packets as readable text, and packetType
 * bundles that formatter for the wire layer.
 */
package app.cache3;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cache3.CacheHelper.CacheChange;
import wire.Packets;
import app.resource.StorageInfo;
import app.monitor.CommonUtils;

public abstract class MessageCodecs {

    // Packet type carrying the JSON messages below
    private static final byte PACKET_TYPE_MESSAGE = 4;

    // Message ids within PACKET_TYPE_MESSAGE
    private static final int MSG_CACHE_CHANGE = 1;
    private static final int MSG_REGIST = 2;
    private static final int MSG_LOAD_RESOURCE = 3;
    private static final int MSG_LOAD_STATE = 4;

    /**
     * Shared formatter instance, also handed to packetType so the wire layer prints these packets
     * through MessageFormatter.
     */
    public static final Packets.PacketFormatter packetFormatter = new MessageFormatter();

    public static final Packets.WireConfig packetType = new Packets.WireConfig(packetFormatter, MasterManager.class);

    /**
     * Picks the codec by msgType, so msg must be an instance of the matching class or the cast
     * throws ClassCastException; a null msg yields a packet with no data, and an id outside 1 to 4
     * returns null.
     */
    public static Packets.Packet encode(int msgType, Object msg) {
        Packets.Packet result = Packets.Packet.obtain(PACKET_TYPE_MESSAGE, msgType);
        switch (msgType) {
            case MSG_REGIST:
                registCodec.encode(result, (RegistMessage) msg);
                break;
            case MSG_CACHE_CHANGE:
                cacheChangeCodec.encode(result, (CacheChange) msg);
                break;
            case MSG_LOAD_RESOURCE:
                resourceLoadCodec.encode(result, (ResourceLoadMessage) msg);
                break;
            case MSG_LOAD_STATE:
                stateCodec.encode(result, (LoadStateMessage) msg);
                break;
            default:
                return null;
        }
        return result;
    }

    /**
     * Returns null for a null packet, a foreign packet type or an unknown id; otherwise the result
     * class depends on packet.id, so callers must check with instanceof before casting.
     */
    public static Object decode(Packets.Packet packet) {
        if (packet == null || packet.type != PACKET_TYPE_MESSAGE) {
            return null;
        }
        switch (packet.id) {
            case MSG_REGIST:
                return registCodec.decode(packet);
            case MSG_CACHE_CHANGE:
                return cacheChangeCodec.decode(packet);
            case MSG_LOAD_RESOURCE:
                return resourceLoadCodec.decode(packet);
            case MSG_LOAD_STATE:
                return stateCodec.decode(packet);
        }
        return null;
    }

    /**
     * The codecs are referenced only when a method runs, so their declaration order after encode
     * and decode and cacheChangeCodec's use of resourceCodec are safe during static
     * initialisation.
     */
    public static final JsonCodec stateCodec = new JsonCodec() {
        @Override
        protected Object fromJson(JSONObject json) {
            // Missing keys fall back to the opt defaults, so an absent "state" decodes as 0 and
            // later prints as "unknow-0" through stateName.
            return new LoadStateMessage(
                    json.optString("url"),
                    json.optInt("state"),
                    json.optString("detail")
            );
        }
        @Override
        protected JSONObject toJson(Object message) throws JSONException {
            return toJsonObject((LoadStateMessage) message);
        }
        protected JSONObject toJsonObject(LoadStateMessage msg) throws JSONException {
            return new JSONObject()
                    .put("url", msg.url)
                    .put("state", msg.state)
                    .put("detail", msg.detail);
        }
    };

    public static final JsonCodec resourceLoadCodec = new JsonCodec() {
        @Override
        protected Object fromJson(JSONObject json) {
            return new ResourceLoadMessage(
                    json.optString("url"),
                    decodeStrings(json.optJSONArray("uris"))
            );
        }
        @Override
        protected JSONObject toJson(Object message) throws JSONException {
            return toJsonObject((ResourceLoadMessage) message);
        }
        protected JSONObject toJsonObject(ResourceLoadMessage msg) throws JSONException {
            // A null uris list makes put remove the key, so it round-trips back to null through
            // optJSONArray.
            return new JSONObject()
                    .put("url", msg.url)
                    .put("uris", encodeStrings(msg.uris));
        }
    };

    public static final JsonCodec registCodec = new JsonCodec() {
        @Override
        protected Object fromJson(JSONObject json) {
            // An absent screenId decodes as 0 and an absent env as an empty string rather than
            // null.
            return new RegistMessage(
                    json.optLong("screenId"),
                    json.optString("env")
            );
        }
        @Override
        protected JSONObject toJson(Object message) throws JSONException {
            return toJsonObject((RegistMessage) message);
        }
        protected JSONObject toJsonObject(RegistMessage msg) throws JSONException {
            return new JSONObject()
                    .put("screenId", msg.screenId)
                    .put("env", msg.env);
        }
    };

    public static final JsonCodec cacheChangeCodec = new JsonCodec() {
        @Override
        protected CacheChange fromJson(JSONObject json) {
            // added is stored under "add-resource" and updated under "delete-resource", and
            // toJsonObject below uses the same pairing, so encode and decode stay symmetric; both
            // lists go through resourceCodec.
            CacheChange change = new CacheChange();
            change.added = decodeList(json.optJSONArray("add-resource"), resourceCodec);
            change.updated = decodeList(json.optJSONArray("delete-resource"), resourceCodec);
            return change;
        }
        @Override
        protected JSONObject toJson(Object change) throws JSONException {
            return toJsonObject((CacheChange) change);
        }
        protected JSONObject toJsonObject(CacheChange change) throws JSONException {
            return new JSONObject()
                    .put("add-resource", encodeList(change.added, resourceCodec))
                    .put("delete-resource", encodeList(change.updated, resourceCodec));
        }
    };

    public static final JsonCodec resourceCodec = new JsonCodec() {
        @Override
        protected CacheEntry fromJson(JSONObject json) {
            // Argument order must match the CacheEntry constructor exactly; the JSON keys differ
            // from the field names, as the pairing in toJsonObject shows, so renaming either side
            // means editing both methods.
            return new CacheEntry(
                    json.optLong("id"),
                    json.optString("url"),
                    json.optString("etag"),
                    json.optString("file"),
                    json.optLong("size"),
                    json.optString("hash"),
                    json.optString("mime"),
                    json.optString("encoding"),
                    decodeStrings(json.optJSONArray("sets")),
                    StorageInfo.parseType(json.optString("storageType"))
            );
        }
        @Override
        protected JSONObject toJson(Object resource) throws JSONException {
            return toJsonObject((CacheEntry) resource);
        }
        protected JSONObject toJsonObject(CacheEntry resource) throws JSONException {
            // Keys here pair with fromJson above, for example resource.md5 travels as "hash" and
            // resource.tags as "sets"; changing one key without the other silently decodes an
            // empty default.
            return new JSONObject()
                    .put("id", resource.id)
                    .put("url", resource.name)
                    .put("etag", resource.owner)
                    .put("file", resource.filePath)
                    .put("size", resource.fileSize)
                    .put("hash", resource.md5)
                    .put("mime", resource.group)
                    .put("encoding", resource.extra)
                    .put("sets", encodeStrings(resource.tags))
                    .put("storageType", StorageInfo.typeToString(resource.type));
        }
    };

    public static class RegistMessage {
        public final long screenId;
        public final String env;
        public RegistMessage(long screenId, String env) {
            this.screenId = screenId;
            this.env = env;
        }
    }

    public static class ResourceLoadMessage {
        public final String url;
        /**
         * Raw list expected to hold strings; encodeStrings casts each element to String when the
         * message is encoded.
         */
        public final List uris;
        public ResourceLoadMessage(String url, List uris) {
            this.url = url;
            this.uris = uris;
        }
    }

    public static class LoadStateMessage {
        /**
         * Codes 1 to 7 sent in the "state" field; they are private, so other classes see them only
         * as plain ints and through stateName.
         */
        private static final int STATE_LOAD_FROM_NETWORK = 1;
        private static final int STATE_LOAD_FROM_LOCAL = 2;
        private static final int STATE_WAIT = 3;
        private static final int STATE_CANCEL = 4;
        private static final int STATE_ERROR = 5;
        private static final int STATE_FINISH = 6;
        private static final int STATE_LOAD_FROM_SELF = 7;

        public final String url;
        public final int state;
        public final String detail;
        public LoadStateMessage(String url, int state, String detail) {
            this.url = url;
            this.state = state;
            this.detail = detail;
        }

        /**
         * Maps a state code to a log label; any other value, including the 0 that a missing key
         * decodes to, yields the fallback prefix followed by the number.
         */
        public static String stateName(int state) {
            switch (state) {
                case STATE_LOAD_FROM_LOCAL:
                    return "load-from-local";
                case STATE_LOAD_FROM_SELF:
                    return "load-from-self";
                case STATE_LOAD_FROM_NETWORK:
                    return "load-from-network";
                case STATE_WAIT:
                    return "wait";
                case STATE_CANCEL:
                    return "cancel";
                case STATE_ERROR:
                    return "error";
                case STATE_FINISH:
                    return "finish";
            }
            return "unknow-" + state;
        }
    }

    private static class MessageFormatter extends Packets.DefaultPacketFormatter {
        @Override
        public String format(Packets.Packet packet, Object message) {
            if (packet == null) {
                return "null packet";
            }
            if (packet.type == PACKET_TYPE_MESSAGE) {
                switch (packet.id) {
                    case MSG_REGIST: {
                        if (message == null) {
                            return "msg-regist";
                        }
                        RegistMessage msg = (RegistMessage) message;
                        return "msg-regist{screenId:" + msg.screenId + ", env:" + msg.env + "}";
                    }
                    case MSG_CACHE_CHANGE: {
                        if (message == null) {
                            return "msg-cacheChange";
                        }
                        CacheChange change = (CacheChange) message;
                        StringBuilder sb = new StringBuilder();
                        sb.append("msg-cacheChange\n");
                        if (change.added != null) {
                            sb.append("add-resources:\n");
                            // Each entry prints its id, the name shortened by
                            // CommonUtils.lastChars and the raw tags list, one line per resource.
                            for (CacheEntry resource : change.added) {
                                sb.append('{');
                                sb.append(resource.id);
                                sb.append(" - ").append(CommonUtils.lastChars(resource.name));
                                sb.append(" - ").append(resource.tags);
                                sb.append('\n');
                            }
                        }
                        if (change.updated != null) {
                            sb.append("delete-resources:\n");
                            for (CacheEntry resource : change.updated) {
                                sb.append('{');
                                sb.append(resource.id);
                                sb.append(" - ").append(CommonUtils.lastChars(resource.name));
                                sb.append(" - ").append(resource.tags);
                                sb.append('\n');
                            }
                        }
                        return sb.toString();
                    }
                    case MSG_LOAD_RESOURCE: {
                        if (message == null) {
                            return "msg-load-resource";
                        }
                        ResourceLoadMessage msg = (ResourceLoadMessage) message;
                        // The URL is shortened by lastChars while uris prints through the list's
                        // own toString.
                        return "msg-load-resource{url:" + CommonUtils.lastChars(msg.url) + ", uris:" + msg.uris + "}";
                    }
                    case MSG_LOAD_STATE: {
                        if (message == null) {
                            return "msg-load-state";
                        }
                        LoadStateMessage msg = (LoadStateMessage) message;
                        return "msg-load-state{url:" + CommonUtils.lastChars(msg.url) +
                                ", state:" + LoadStateMessage.stateName(msg.state) +
                                ", detail:" + msg.detail + "}";
                    }
                    default:
                        return null;
                }
            }
            return super.format(packet, message);
        }
    }

    /**
     * Base for the per-message codecs: subclasses supply only the mapping to and from JSONObject,
     * while decode and encode handle packet bytes, null input and parse errors.
     */
    public abstract static class JsonCodec {
        public Object decode(Packets.Packet packet) {
            // An empty payload, which encode produces for a null message, decodes to null instead
            // of reaching the JSON parser.
            if (packet == null || packet.data == null || packet.size <= 0) {
                return null;
            }
            // Uses the platform default charset, the same one encode uses through getBytes, so
            // both ends must agree on it.
            String json = new String(packet.data, packet.offset, packet.size);
            try {
                // Malformed JSON is printed and swallowed, so callers get null for both empty and
                // corrupt payloads.
                return fromJson(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void encode(Packets.Packet packet, Object message) {
            if (packet == null) {
                return;
            }
            // A null message clears any previous payload so a reused packet does not keep stale
            // bytes.
            if (message == null) {
                packet.data = null;
                packet.size = 0;
                return;
            }
            JSONObject json = null;
            try {
                json = toJson(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (json == null) {
                packet.data = null;
                packet.size = 0;
                return;
            }
            packet.setData(json.toString().getBytes());
        }

        protected abstract Object fromJson(JSONObject json);

        protected abstract JSONObject toJson(Object message) throws JSONException;

        /**
         * Returns null when either argument is null; otherwise entries that are not JSON objects,
         * or that the codec maps to null, are skipped, so [{...}, 5, {...}] yields at most two
         * elements.
         */
        static List decodeList(JSONArray arr, JsonCodec codec) {
            if (arr == null || codec == null) return null;
            List list = new ArrayList(arr.length());
            for (int i=0, size=arr.length(); i<size; i++) {
                JSONObject json = arr.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                Object obj = codec.fromJson(json);
                if (obj != null) {
                    list.add(obj);
                }
            }
            return list;
        }

        /**
         * Drops every entry whose optString value is empty, so a list encoded with empty strings
         * comes back shorter.
         */
        static List decodeStrings(JSONArray arr) {
            if (arr == null) return null;
            List list = new ArrayList(arr.length());
            for (int i=0, size=arr.length(); i<size; i++) {
                String s = arr.optString(i);
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                list.add(s);
            }
            return list;
        }

        /**
         * Every element must be a String or the loop's cast throws ClassCastException; a null
         * input returns null so the caller's put removes the key.
         */
        static JSONArray encodeStrings(List strings) {
            if (strings == null) return null;
            JSONArray arr = new JSONArray();
            for (String s: (List<String>) strings) {
                arr.put(s);
            }
            return arr;
        }

        /**
         * The codec is used without a null check, unlike decodeList; elements whose toJson throws
         * or returns null are left out, so the array can be shorter than the list.
         */
        static JSONArray encodeList(List list, JsonCodec codec) {
            if (list == null) return null;
            JSONArray arr = new JSONArray();
            for (Object obj : list) {
                JSONObject json = null;
                try {
                    json = codec.toJson(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json == null) {
                    continue;
                }
                arr.put(json);
            }
            return arr;
        }
    }
}
