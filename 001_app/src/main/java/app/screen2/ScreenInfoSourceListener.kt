package app.screen2

import com.dorsazo.data.OnOffs
import com.dorsazo.data.ResponseStatus
import com.dorsazo.data.ScreenInfo

/** Told of the screen's info, on/offs and fetch state (ScreenClient.addScreenListener). */
interface ScreenInfoSourceListener {
    fun onScreenInfoChanged(info: ScreenInfo, str: String)

    fun onOnOffsChanged(onOffs: List<OnOffs>)

    fun onFetchStateChanged(state: ResponseStatus)
}
