package com.dorsazo.reportdata

import app.core.Logger2

/**
 * The device's check sessions (HK camera, menu template, ...). Each registered session is set up
 * with this manager as its result listener, and start() runs the check of every session; a session
 * registered after start() is checked at once. The last result of each session is kept by name.
 */
class DebugManager private constructor() : CheckSession.SessionListener {

    private val sessions = LinkedHashMap<String, CheckSession>()
    private val results = LinkedHashMap<String, String>()
    private var started = false

    /** A second session with the same name is ignored. */
    fun registerDebugItem(session: CheckSession) {
        val startNow: Boolean
        synchronized(this) {
            if (sessions.containsKey(session.name)) return
            sessions[session.name] = session
            startNow = started
        }
        session.setSetup(this)
        if (startNow) session.startCheckApi()
    }

    fun start() {
        val list: List<CheckSession>
        synchronized(this) {
            if (started) return
            started = true
            list = ArrayList(sessions.values)
        }
        list.forEach { it.startCheckApi() }
    }

    fun stop() {
        val list: List<CheckSession>
        synchronized(this) {
            if (!started) return
            started = false
            list = ArrayList(sessions.values)
        }
        list.forEach { it.stopCheck() }
    }

    @Synchronized
    fun getSessions(): List<CheckSession> = ArrayList(sessions.values)

    /** The last result a session reported, or null before its first run. */
    @Synchronized
    fun getResult(name: String): String? = results[name]

    override fun onSessionRst(name: String, content: String) {
        synchronized(this) { results[name] = content }
        Logger2.info(TAG, "$name: $content")
    }

    companion object {
        private const val TAG = "DebugManager"
        private val instance = DebugManager()

        @JvmStatic
        fun get(): DebugManager = instance
    }
}
