/*
 * Frames a header record as a 12-byte big-endian prefix followed by a JSON payload, for reading
 * from and writing to streams. readHeader pulls the fixed prefix with readFully and decodes the
 * payload length and entry size with readInt and readLong. It then hands the payload bytes to the
 * header subclass's parse method. writeHeader does the reverse with serialize, writeInt and
 * writeLong. RequestHeader and ResponseHeader map their public fields to and from JSON keys, and
 * the list helpers convert a string list to and from a JSON array.
 */
package app.cache3;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.json.JsonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HeaderIo {

	// 12-byte prefix: 4-byte payload length, 8-byte entry size, then the JSON payload
	public static void readHeader(InputStream stream, BaseHeader header) throws IOException {
		byte[] buf = new byte[12];
		// readFully returns false if the stream ends before all 12 prefix bytes arrive, so a short
		// or empty stream fails here instead of decoding partial numbers.
		if (!readFully(stream, buf)) {
			throw new IOException("truncated header prefix");
		}
		int len = readInt(buf, 0);
		// A negative length comes from a first byte of 0x80 or higher; rejecting it keeps
		// readPayload from being asked for a negative size.
		if (len < 0) {
			throw new IOException("invalid header length: " + len);
		}
		// The entry size is stored before parsing, but both subclasses also read entrySize from
		// the JSON, so a non-empty payload replaces this value, with 0 when the key is absent.
		header.entrySize = readLong(buf, 4);
		// parse signals malformed JSON with IllegalArgumentException; wrapping it here lets
		// callers handle every framing failure as one IOException.
		try {
			header.parse(readPayload(stream, len));
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid header payload", e);
		}
	}

	/**
	 * Copies up to len bytes in chunks of at most 8192. If the stream ends early the loop stops
	 * and the shorter array is returned, so parse sees whatever arrived. The initial buffer
	 * capacity is capped at the chunk size, so a large declared length is not allocated up front.
	 */
	private static byte[] readPayload(InputStream stream, int len) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
		int remaining = len;
		while (remaining > 0) {
			int size = stream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (size == -1) {
				break;
			}
			out.write(chunk, 0, size);
			remaining -= size;
		}
		return out.toByteArray();
	}

	public static void writeHeader(OutputStream stream, BaseHeader header) throws IOException {
		// The payload is serialized first because its byte length goes into the prefix; for a
		// 300-byte payload the first four prefix bytes are 00 00 01 2C, followed by the eight
		// entry-size bytes.
		byte[] buf = header.serialize();
		byte[] head = new byte[12];
		writeInt(buf.length, head, 0);
		writeLong(head, 4, header.entrySize);
		stream.write(head);
		stream.write(buf);
	}

	/**
	 * Stores v most significant byte first; masking each shifted value keeps only its low eight
	 * bits.
	 */
	public static void writeInt(int v, byte[] buf, int offset) {
		buf[offset] = (byte) ((v >> 24) & 0xff);
		buf[offset + 1] = (byte) ((v >> 16) & 0xff);
		buf[offset + 2] = (byte) ((v >> 8) & 0xff);
		buf[offset + 3] = (byte) (v & 0xff);
	}

	/**
	 * Same big-endian order over eight bytes; the unsigned shift and the byte cast drop the higher
	 * bits, so no mask is needed.
	 */
	private static void writeLong(byte[] b, int off, long v) {
		b[ off] = (byte) (v >>> 56);
		b[ off + 1] = (byte) (v >>> 48);
		b[ off + 2] = (byte) (v >>> 40);
		b[ off + 3] = (byte) (v >>> 32);
		b[ off + 4] = (byte) (v >>> 24);
		b[ off + 5] = (byte) (v >>> 16);
		b[ off + 6] = (byte) (v >>> 8);
		b[ off + 7] = (byte) (v);
	}

	public static int readInt(byte[] buf, int offset) {
		// Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
		// into the higher bits; bytes 00 00 01 2C give 300.
		int b4 = buf[offset + 3] & 0xff;
		int b3 = buf[offset + 2] & 0xff;
		int b2 = buf[offset + 1] & 0xff;
		int b1 = buf[offset] & 0xff;
		return b1 << 24 | b2 << 16 | b3 << 8 | b4;
	}

	private static long readLong(byte[] b, int off) {
		// Each masked byte is widened to long before the shift, since an int shift by 32 or more
		// would wrap the shift distance.
		return (long) (b[ off] & 0xFF) << 56
				| (long) (b[ off + 1] & 0xFF) << 48
				| (long) (b[ off + 2] & 0xFF) << 40
				| (long) (b[ off + 3] & 0xFF) << 32
				| (long) (b[ off + 4] & 0xFF) << 24
				| (long) (b[ off + 5] & 0xFF) << 16
				| (long) (b[ off + 6] & 0xFF) << 8
				| (long) (b[ off + 7] & 0xFF);
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. Returns true only when buf is
	 * completely filled, and false as soon as the stream reports its end.
	 */
	public static boolean readFully(InputStream stream, byte[] buf) throws IOException {
		int readCount = 0;
		final int count = buf.length;
		while (true) {
			int size = stream.read(buf, readCount, count - readCount);
			if (size == -1) {
				return false;
			}
			readCount += size;
			if (readCount == count) {
				break;
			}
		}
		return true;
	}

	static List jsonToList(JSONArray array) {
		// A null array maps to a null list rather than an empty one, so an absent key stays absent
		// after a round trip.
		if (array == null) {
			return null;
		}
		List list = new ArrayList(array.length());
		int n = array.length();
		for (int i = 0; i < n; i++) {
			String s = array.optString(i);
			// Entries that come back empty from optString are skipped, so the list can be shorter
			// than the array.
			if (!TextUtils.isEmpty(s)) {
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * The elements are cast to String while iterating, so a non-String element fails with
	 * ClassCastException. A null list gives null, and JSONObject.put with a null value leaves the
	 * "uris" key out.
	 */
	static JSONArray listToJson(List uris) {
		if (uris == null) {
			return null;
		}

		JSONArray array = new JSONArray();
		for (String uri : (List<String>) uris) {
			array.put(uri);
		}
		return array;
	}

	public static abstract class BaseHeader {

		/**
		 * Byte count carried both in the binary prefix and inside the JSON payload; ResourceServer
		 * sets it to the number of file bytes it sends after a response header.
		 */
		public long entrySize;

		public BaseHeader() {
		}

		public abstract byte[] serialize();

		/**
		 * Implementations return unchanged on null or empty input and throw
		 * IllegalArgumentException for malformed JSON, which readHeader converts.
		 */
		public abstract void parse(byte[] bytes);
	}

	public static class RequestHeader extends BaseHeader {

		public String url;
		public String etag;
		public String modifyTime;
		public long oldFileSize;
		public boolean resumeLoad;
		public List uris;

		@Override
		public byte[] serialize() {
			JSONObject json = toJson();
			// getBytes with no charset uses the platform default, and parse decodes with new
			// String(bytes), so both ends rely on the same default.
			return json.toString().getBytes();
		}

		@Override
		public void parse(byte[] bytes) {
			// An empty payload leaves every field as it was, including the entrySize that
			// readHeader just took from the prefix.
			if (bytes == null || bytes.length == 0) {
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(bytes));
				// The opt getters return defaults such as an empty string, 0 or false for missing
				// keys instead of throwing, so only an unparseable document reaches the catch.
				url = json.optString("url");
				etag = json.optString("etag");
				modifyTime = json.optString("modifyTime");
				oldFileSize = json.optLong("oldFileSize");
				resumeLoad = json.optBoolean("resumeLoad");
				uris = jsonToList(json.optJSONArray("uris"));
				entrySize = json.optLong("entrySize");
			} catch (JSONException e) {
				throw new IllegalArgumentException("invalid request header payload", e);
			}
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("url", url);
				json.put("etag", etag);
				json.put("modifyTime", modifyTime);
				json.put("oldFileSize", oldFileSize);
				json.put("resumeLoad", resumeLoad);
				json.put("uris", listToJson(uris));
				json.put("entrySize", entrySize);
			} catch (JSONException e) {
			}
			return json;
		}

		@Override
		public String toString() {
			return "RequestHeader{" +
					"url='" + url + '\'' +
					", etag='" + etag + '\'' +
					", modifyTime='" + modifyTime + '\'' +
					", oldFileSize=" + oldFileSize +
					", resumeLoad=" + resumeLoad +
					", uris=" + uris +
					'}';
		}
	}

	public static class ResponseHeader extends BaseHeader {

		public int stateCode;
		public String etag;
		public String modifyTime;
		public String mime;
		public String encoding;
		/**
		 * -1 marks an offset that was never set; parse falls back to the same value when the key
		 * is missing.
		 */
		public long startOffset = -1;
		public String dataHash;
		public HashMap headers;

		@Override
		public byte[] serialize() {
			JSONObject json = toJson();
			return json.toString().getBytes();
		}

		@Override
		public void parse(byte[] bytes) {
			if (bytes == null || bytes.length == 0) {
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(bytes));
				stateCode = json.optInt("stateCode");
				etag = json.optString("etag");
				modifyTime = json.optString("modifyTime");
				mime = json.optString("mime");
				encoding = json.optString("encoding");
				// Unlike the other numeric fields, a missing startOffset defaults to -1 rather
				// than 0, matching the field initializer.
				startOffset = json.optLong("startOffset", -1);
				dataHash = json.optString("dataHash");
				entrySize = json.optLong("entrySize");
				// toStringMap receives null when "headers" is absent or is not a JSON object.
				headers = JsonUtils.toStringMap(json.optJSONObject("headers"));
			} catch (JSONException e) {
				throw new IllegalArgumentException("invalid response header payload", e);
			}
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("stateCode", stateCode);
				json.put("etag", etag);
				json.put("modifyTime", modifyTime);
				json.put("mime", mime);
				json.put("encoding", encoding);
				json.put("startOffset", startOffset);
				json.put("dataHash", dataHash);
				json.put("entrySize", entrySize);
				json.put("headers", JsonUtils.mapToJsonObject(headers));
			} catch (JSONException e) {
			}
			return json;
		}

		@Override
		public String toString() {
			return "ResponseHeader{" +
					"stateCode=" + stateCode +
					", etag='" + etag + '\'' +
					", modifyTime='" + modifyTime + '\'' +
					", mime='" + mime + '\'' +
					", encoding='" + encoding + '\'' +
					", startOffset=" + startOffset +
					", dataHash='" + dataHash + '\'' +
					", headers='" + headers + '\'' +
					'}';
		}
	}
}
