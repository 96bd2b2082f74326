/*
 * Fetches a screen's interactive task tree from the API and turns the JSON into a ShowpadTask.
 * requestApi sends the device id and screen id, and the parser maps each object with parseShop.
 * parseShop recurses through parseCategories and parseCategory for nested "sub_category" arrays.
 * Any failure is rethrown unchecked.
 */
package com.dorsazo.player.showpad;

import app.cover2.Section;
import app.json.JsonUtils;
import app.schedule.DsScheduleRequest;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskListRequest extends ApiRequest<ShowpadTask> {
	private final long screenId;
	public TaskListRequest(long screenId) {
		super("get_ds_interactive_tasks_dianbo");
		this.screenId = screenId;
	}

	public static ShowpadTask parseShop(JSONObject shop) {
		if (shop == null) {
			return null;
		}
		// Missing keys fall back to defaults: "" for strings, 5000 for expire_time and 0 for
		// last_version.
		return new ShowpadTask(
			shop.optString("shop_logo"),
			shop.optString("shop_nickname"),
			(float) shop.optDouble("expire_time", 5000),
			parseCategories(shop.optJSONArray("tasks")),
			shop.optString("identify_time"),
			shop.optLong("last_version")
		);
	}
	public static ShowpadTask.Task parseCategory(JSONObject c) {
		if (c == null) {
			return null;
		}
		return new ShowpadTask.Task(
			c.optLong("category_id"),
			c.optString("category_title"),
			parseCategories(c.optJSONArray("sub_category")),
			JsonUtils.<Section>fromJsonArray(c.optJSONArray("sections"), DsScheduleRequest.itemSerializer)
		);
	}
	/**
	 * A null array gives null, not an empty list. Entries that are not objects are skipped, so the
	 * result can be shorter than the array.
	 */
	public static List<ShowpadTask.Task> parseCategories(JSONArray cs) {
		if (cs == null) {
			return null;
		}
		int n = cs.length();
		List<ShowpadTask.Task> categories = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			JSONObject c = cs.optJSONObject(i);
			if (c == null) {
				continue;
			}
			categories.add(parseCategory(c));
		}
		return categories;
	}

	@Override
	protected ShowpadTask requestApi(NetCore api) {
		try {
			JSONObject params = new JSONObject();
			params.put("device_did", api.getClientInfo(5000).did);
			params.put("screen_id", screenId);
			params.put("cover_widget", 1);

			return api.callApi(
				"GC",
				"/geo/api_digital_signage/json",
				"get_ds_interactive_tasks_dianbo",
				params.toString(),
				new DataParser.ArrayDataParser<ShowpadTask>() {
					@Override
					protected ShowpadTask parse(JSONObject info) {
						return parseShop(info);
					}
				},
				RetryPolicy.DEFAULT
			);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
