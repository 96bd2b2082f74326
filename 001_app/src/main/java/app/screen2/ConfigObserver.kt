package app.screen2

import com.dorsazo.data.ConfigInfo

/** Told of the screen's configs (ScreenClient.addConfigListener). */
interface ConfigObserver {
    fun onConfigChanged(config: ConfigInfo)

    fun onConfigExtraInfo(key: String, info: String)
}
