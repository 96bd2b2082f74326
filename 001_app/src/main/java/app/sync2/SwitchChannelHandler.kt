/*
 * Routes sync-switch messages from channel clients to the SyncSwitcher registered for each
 * client's screen, and sends play-state and enter commands back to those clients. Two maps keyed
 * by screen id hold the state. clientsByScreen is rebuilt on each activation and emptied when the
 * server starts or stops. handlersByScreen changes only through registerHandler, unregisterHandler
 * and a server stop. A handler learns a screen's online status at registration if the client is
 * already known, at activation if the handler is already registered, and on each client error.
 */
package app.sync2

import androidx.collection.LongSparseArray
import app.torralix.MsgOkPlay
import app.torralix.MsgPlayState
import app.torralix.MsgReadyCountChange
import app.torralix.MsgSwitchEnter
import app.rensavel.ChannelManager

class SwitchChannelHandler(channel: ChannelManager) :
    ChannelManager.ClientModule(channel) {
    private val clientsByScreen: LongSparseArray<ChannelManager.ClientInfo2> = LongSparseArray()
    private val handlersByScreen: LongSparseArray<SyncSwitcher> = LongSparseArray()

    /**
     * Returns true for codes 35, 32 and 36 even when no handler is registered for the screen, so
     * those messages are consumed; any other code returns false.
     */
    override fun handleClientMsg(clientInfo: ChannelManager.ClientInfo2, what: Int, msg: Any): Boolean {
        val isHandled = true
        when (what) {
            35 -> {
                val message = msg as MsgPlayState
                val h: SyncSwitcher = handlersByScreen.get(clientInfo.screenId) ?: return isHandled
                h.onClientPlayStateChanged(
                    clientInfo.screenId,
                    message.token,
                    message.scheduler,
                    message.currentOrNext,
                    message.state,
                    message.index,
                    message.key
                )
                return isHandled
            }

            32 -> {
                val message = msg as MsgOkPlay
                val h: SyncSwitcher? = handlersByScreen.get(clientInfo.screenId)
                h?.onOkPlayChanged(clientInfo.screenId, message.token, message.okPlay)
                return isHandled
            }

            36 -> {
                val message = msg as MsgReadyCountChange
                val h: SyncSwitcher = handlersByScreen.get(clientInfo.screenId) ?: return isHandled
                h.onReadyCountChanged(clientInfo.screenId, message.token, message.count)

                return isHandled
            }

        }
        return !isHandled
    }

    /**
     * Reports whether the client's state is 4 to the screen's handler; nothing happens when no
     * handler is registered.
     */
    override fun onClientError(clientInfo: ChannelManager.ClientInfo2, message: String?) {
        val handler = handlersByScreen.get(clientInfo.screenId) ?: return
        handler.onOnlineChanged(clientInfo.screenId, clientInfo.state == 4)
    }

    override fun onActivated(list: List<ChannelManager.ClientInfo2>?) {
        // Clearing first drops clients missing from the new list, so the send methods stop
        // reaching them; a null or empty list leaves the map empty.
        clientsByScreen.clear()
        if (list != null && !list.isEmpty()) {
            for (client in list) {
                clientsByScreen.put(client.screenId, client)
                val h: SyncSwitcher? =
                    handlersByScreen.get(client.screenId)
                if (h == null) {
                    continue
                }
                h.onOnlineChanged(client.screenId, client.state == 4)
            }
        }
    }

    override fun onDeactivated() {

    }

    override fun onServerStarted() {
        clientsByScreen.clear()
    }

    override fun onServerStopped() {
        clientsByScreen.clear()
        handlersByScreen.clear()
    }

    /**
     * Sends message 35 only when the module is active and the screen's client is known with state
     * 4; otherwise the request is silently dropped. The deadline sent is the synced server time
     * plus timeout, so with the default 0 it is the current server time.
     */
    fun sendSwitchRequest(
        token: String,
        screenId: Long,
        currentOrNext: Boolean,
        scheduler: String,
        index: Int,
        state: Int,
        timeout: Long = 0L
    ) {
        if (!isActive) {
            return
        }
        val client: ChannelManager.ClientInfo2? = clientsByScreen.get(screenId)
        if (client == null) {
            return
        }
        if (client.state != 4) {
            return
        }
        sendToClient(
            client,
            35,
            MsgPlayState(token, currentOrNext, scheduler, index, state, ChannelManager.getInstance().getSyncStats().getServerTime() + timeout)
        )
    }

    fun sendSwitchCommand(token: String, screenId: Long, enter: Boolean, master: Boolean) {
        if (!isActive) {
            return
        }
        val client: ChannelManager.ClientInfo2? = clientsByScreen.get(screenId)
        if (client == null) {
            return
        }
        if (client.state != 4) {
            return
        }
        sendToClient(client, 31, MsgSwitchEnter(token, enter, master))
    }

    /**
     * Allows one handler per screen and throws if another is already registered; when the client
     * is already known, the new handler gets its current online status at once.
     */
    fun registerHandler(screenId: Long, handler: SyncSwitcher) {
        val h: SyncSwitcher? = handlersByScreen.get(screenId)
        if (h != null) {
            throw IllegalStateException("Screen[$screenId] already handled by " + h.getSyncInfo())
        }
        handlersByScreen.put(screenId, handler)

        val client: ChannelManager.ClientInfo2? = clientsByScreen.get(screenId)
        if (client == null) {
            return
        }

        handler.onOnlineChanged(screenId, client.state == 4)
    }

    fun unregisterHandler(screenId: Long, handler: SyncSwitcher) {
        val h: SyncSwitcher? = handlersByScreen.get(screenId)
        if (h == null) {
            return
        }
        // Compared by identity, so only the instance that registered can remove itself; an
        // unregistered screen is ignored.
        if (h !== handler) {
            throw IllegalStateException("Screen[$screenId] not handle by " + handler.getSyncInfo() + " but by " + h.getSyncInfo())
        }
        handlersByScreen.remove(screenId)
    }

}
