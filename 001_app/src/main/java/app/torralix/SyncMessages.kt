package app.torralix

import kotlinx.serialization.Serializable

/*
 * The channel messages of synchronized switching between linked screens (SyncSwitcher2 registers
 * their codecs as types 31 to 36; JSON through kotlinx). token names the sync session.
 */

/** 31, server to client: the screen enters (or leaves) a sync session, as its master or not. */
@Serializable
data class MsgSwitchEnter(val token: String = "", val enter: Boolean = false, val master: Boolean = false)

/** 32, client to server: whether the client's sync list is ready to play. */
@Serializable
data class MsgOkPlay(val token: String = "", val okPlay: Boolean = false)

/** 33: the play list of a sync session. */
@Serializable
data class MsgPlayList(val token: String = "")

/** 34: a change of a screen's cache in a sync session. */
@Serializable
data class MsgCacheChange(val token: String = "")

/**
 * 35, both ways: the state of the current (or next) item of a scheduler's list - see stateName;
 * from the server, the item to switch to and the sync clock time (ntpTime) to switch at.
 */
@Serializable
data class MsgPlayState(
    val token: String = "",
    val currentOrNext: Boolean = false,
    val scheduler: String = "",
    val index: Int = -1,
    val state: Int = 1,
    val ntpTime: Long = 0L,
    val key: String = ""
) {
    companion object {
        @JvmStatic
        fun stateName(state: Int): String = when (state) {
            1 -> "idle"
            2 -> "preparing"
            3 -> "prepared"
            4 -> "switch"
            7 -> "playing"
            8 -> "wait-switch"
            9 -> "not-prepared"
            10 -> "query"
            else -> "unknow-$state"
        }
    }
}

/** 36, client to server: how many items of the sync list the client has ready. */
@Serializable
data class MsgReadyCountChange(val token: String = "", val count: Int = 0)
