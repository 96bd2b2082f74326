/*
 * Turns a screen configuration JSON object into a PlayerScreenInfo. parseScreenConfig reads only
 * the first element of the "data" array. From it, it pulls the display start flag, a hardware
 * performance label, optional shop integrations (two URL/token groups and call-number partner
 * settings), call-service deployment settings and the join status of each listed screen. Absent
 * sections leave defaults or null pieces, and the deployment pieces are merged through
 * DeployInfo.combine. The class keeps no state.
 */
package app.screen.net;

import android.text.TextUtils;

import app.data.PlayerScreenInfo;
import app.json.JsonUtils;

import com.dorsazo.data.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 仅用于解析屏幕配置数据，不涉及业务逻辑
 */
public abstract class ScreenConfigParser {

	/**
	 * Returns null when cfg is null or "data" is absent or empty; otherwise returns the first
	 * element, which is itself null if that element is not an object.
	 */
	private static JSONObject firstDataObject(JSONObject cfg) {
		if (cfg == null) {
			return null;
		}
		JSONArray dataList = cfg.optJSONArray("data");
		if (dataList == null || dataList.length() == 0) {
			return null;
		}
		return dataList.optJSONObject(0);
	}

	public static PlayerScreenInfo parseScreenConfig(ScreenInfo screenInfo, JSONObject cfg) {
		final JSONObject obj = firstDataObject(cfg);
		// Without a first data object there is nothing to build, so callers must handle a null
		// result.
		if (obj == null) {
			return null;
		}

		// Auto start defaults to true only when "display" is missing; when it is present, a
		// missing or non-1 automatic_start turns it off.
		boolean auto_start = true;
		final JSONObject disp = obj.optJSONObject("display");
		if (disp != null) {
			auto_start = disp.optInt("automatic_start") == 1;
		}

		String perf = "basic";
		final JSONObject hw = obj.optJSONObject("hardware_info");
		if (hw != null) {
			// Level 2 gives low, 3 basic, 4 full and 5 function; any other value, including a
			// missing level read as 0, keeps "basic".
			int lvl = hw.optInt("level", 0);
			switch (lvl) {
			case 2:
				perf = "low";
				break;
			case 3:
				perf = "basic";
				break;
			case 4:
				perf = "full";
				break;
			case 5:
				perf = "function";
				break;
			default:
			}
		}

		PlayerScreenInfo.QdamaInfo shopUrls = null;
		final JSONObject shop1 = obj.optJSONObject("owner_shop");
		final JSONObject deployInfo = obj.optJSONObject("deploy_info");
		if (shop1 != null) {
			final JSONObject qm_cfg = shop1.optJSONObject("qdm_config_dict");
			if (qm_cfg != null) {
				// All three URLs must be non-empty; if any one is missing, the whole info stays
				// null rather than being partly filled.
				if (!TextUtils.isEmpty(qm_cfg.optString("qdm_url"))
						&& !TextUtils.isEmpty(qm_cfg.optString("qdm_url_1"))
						&& !TextUtils.isEmpty(qm_cfg.optString("qdm_url_2"))) {
					shopUrls = new PlayerScreenInfo.QdamaInfo(qm_cfg.optString("qdm_url")
							, qm_cfg.optString("qdm_url_1")
							, qm_cfg.optString("qdm_url_2"));
				}
			}
		}

		PlayerScreenInfo.QXTianInfo shopToken = null;
		if (shop1 != null) {
			final JSONObject qm_cfg = shop1.optJSONObject("qxt_config_dict");
			if (qm_cfg != null) {
				if (!TextUtils.isEmpty(qm_cfg.optString("qxt_token"))
						&& !TextUtils.isEmpty(qm_cfg.optString("qxt_sn"))) {
					shopToken = new PlayerScreenInfo.QXTianInfo(qm_cfg.optString("qxt_token")
							, qm_cfg.optString("qxt_sn"));
				}
			}
		}

		final boolean uiCallNum;
		// Only an explicit call_number of 1 enables the call-number UI; a JSON null or a missing
		// key counts as off.
		if (deployInfo == null || deployInfo.isNull("call_number") || deployInfo.optInt("call_number") != 1) {
			uiCallNum = false;
		} else {
			uiCallNum = true;
		}

		//叫号器
		PlayerScreenInfo.CallNumInfo callnum = null;
		if (shop1 != null) {
			final JSONObject partner_cfg = shop1.optJSONObject("partner_config");
			// An empty partner_config is treated like a missing one; rq_interval defaults to 1
			// when absent, and store_id comes from partner_config rather than from the call_num
			// block.
			if (partner_cfg != null && partner_cfg.length() > 0) {
				final JSONObject rq_dict = partner_cfg.optJSONObject("rq_dict");
				if (rq_dict != null) {
					final JSONObject rq_call_num = rq_dict.optJSONObject("call_num");
					if (rq_call_num != null) {
						int rq_interval = rq_call_num.optInt("rq_interval", 1);
						List<String> rq_url_list = JsonUtils.toStringList(rq_call_num.optJSONArray("rq_url_list"));
						String store_id = partner_cfg.optString("store_id");
						callnum = new PlayerScreenInfo.CallNumInfo(uiCallNum, rq_interval, rq_url_list, store_id);
					}
				}
			}
		}

		// 呼叫服务配置
		PlayerScreenInfo.CallServiceInfo callServiceInfo = null;
		// Unlike the other pieces, call-service info is built whenever deploy_info exists, even if
		// call_service is 0 and both strings are empty.
		if(deployInfo != null){
			boolean call_service = deployInfo.optInt("call_service", 0) == 1;
			String call_service_url = deployInfo.optString("call_service_url");
			String call_service_duration = deployInfo.optString("call_service_duration");
			callServiceInfo = new PlayerScreenInfo.CallServiceInfo(call_service,call_service_url,call_service_duration);
		}

		List<PlayerScreenInfo.SubInfo> subs = new ArrayList<>();
		final boolean joined = "joined".equals(obj.optString("sg_status"));
		JSONArray subInfoList = obj.optJSONArray("all_displayinfo");
		if (subInfoList != null) {
			for (int i = 0, length = subInfoList.length(); i < length; i++) {
				final JSONObject sub = subInfoList.optJSONObject(i);
				if (sub != null) {
					final long id = sub.optLong("screen_id");
					boolean _joined;
					// The entry for this screen's own id takes the top-level sg_status, so if
					// screenInfo.id is 7 and the top level says "joined", entry 7 is joined even
					// when its own sg_status differs.
					if (id == screenInfo.id) {
						_joined = joined;
					} else {
						_joined = "joined".equals(sub.optString("sg_status"));
					}
					subs.add(new PlayerScreenInfo.SubInfo(id, _joined));
				}

			}
		}
		// Sections that were absent reach combine as null.
		return new PlayerScreenInfo(screenInfo, perf, joined, subs, auto_start,
				(List) PlayerScreenInfo.DeployInfo.combine(callnum, callServiceInfo, shopUrls, shopToken));
	}

}
