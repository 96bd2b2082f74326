/*
 * Discovers peers on the local network through a fixed IPv4 multicast group. In broadcasting mode
 * it sends a channel-specific prefix followed by this device's address, then repeats the send five
 * seconds after each success. In either mode it reports every received message, and reports the
 * first one carrying the prefix as a payload. Public calls and state changes run on the executor
 * that built the object, joining and sending run on a send executor, and blocking reads run on a
 * receive executor; each posts its result back to the work executor. A generation token travels
 * with every task so results from a superseded session are dropped, and failures rejoin after ten
 * seconds.
 */
package api.mockscreen;

import android.util.Log;
import app.screen.net.CommandRegistry;

import app.rensavel.ChannelManager;

import app.task.AsyncCallback;
import app.task.ReceiveEvent;
import app.task.EventHandler;
import app.task.EventArgs;
import app.task.EmptyEventArgs;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.ReceiveEventArgs;
import app.task.EventArgs2;
import app.task.ScheduledTask;
import app.download.TaskFactory;
import app.task.ActionKey;
import app.task.AsyncMethod;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.Task;

import app.core.IoUtils;
import app.core.Logger2;
import app.core.NetworkMonitor;
import app.core.StringUtils;

import util.NetworkUtils;

import com.dorsazo.player.base.app.AppContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class ChannelServerResolver {
  private static final String TAG = "torralix";
  private static final String Service_IP = "239.255.255.234";
  /**
   * Bound to and sent to by the socket; the system property torralix.discovery.port overrides the
   * default of 3333.
   */
  private static final int Service_PORT = Integer.getInteger("torralix.discovery.port", 3333);
  /**
   * Each static handler adapts the generic invoke(Object, EventArgs) into a typed call on its
   * dispatch method, so tasks built by TaskFactory can target an instance; the casts rely on the
   * argument order used where each task is bound.
   */
  private static final ActionKey updateJoinStateEvent = new ActionKey(ChannelServerResolver.class, "updateJoinState") {
    public Void handle(ChannelServerResolver channelServerResolver, EmptyEventArgs eventArgs) {
      ChannelServerResolver.dispatchUpdateJoinState(channelServerResolver);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (EmptyEventArgs) eventArgs);
    }
  };
  private static final AsyncMethod joinGroupInSendLoopEvent = new AsyncMethod(ChannelServerResolver.class, "joinGroupInSendLoop") {
    public Void handle(ChannelServerResolver channelServerResolver, DataEventArgs eventArgs) {
      ChannelServerResolver.dispatchJoinGroupInSendLoop(channelServerResolver, eventArgs.first);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (DataEventArgs) eventArgs);
    }
  };
  private static final EventHandler didJoinGroupEvent = new EventHandler(ChannelServerResolver.class, "didJoinGroup") {
    public Void handle(ChannelServerResolver channelServerResolver, EventArgs2 eventArgs) {
      // Argument order is error, generation, socket, interface, matching the success and failure
      // bindings posted from joinGroup.
      ChannelServerResolver.dispatchDidJoinGroup(channelServerResolver, (IOException) eventArgs.first, eventArgs.second, (MulticastSocket) eventArgs.third, (NetworkInterface) eventArgs.fourth);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (EventArgs2) eventArgs);
    }
  };
  private static final ActionKey sendBroadcastIfNeedEvent = new ActionKey(ChannelServerResolver.class, "sendBroadcastIfNeed") {
    public Void handle(ChannelServerResolver channelServerResolver, EmptyEventArgs eventArgs) {
      ChannelServerResolver.dispatchSendBroadcastIfNeed(channelServerResolver);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (EmptyEventArgs) eventArgs);
    }
  };
  private static final EventHandler sendBroadcastEvent = new EventHandler(ChannelServerResolver.class, "sendBroadcast") {
    public Void handle(ChannelServerResolver channelServerResolver, EventArgs2 eventArgs) {
      // Arguments are generation, socket, interface and prefix, in the order sendBroadcastIfNeeded
      // binds them.
      ChannelServerResolver.dispatchSendBroadcast(channelServerResolver, eventArgs.first, (MulticastSocket) eventArgs.second, (NetworkInterface) eventArgs.third, (String) eventArgs.fourth);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (EventArgs2) eventArgs);
    }
  };
  private static final AsyncCallback didSendBroadcastEvent = new AsyncCallback(ChannelServerResolver.class, "didSendBroadcast") {
    public Void handle(ChannelServerResolver channelServerResolver, ErrorArgs args) {
      ChannelServerResolver.dispatchDidSendBroadcast(channelServerResolver, args.first, (IOException) args.second);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (ErrorArgs) eventArgs);
    }
  };
  private static final AsyncCallback receiveMsgEvent = new AsyncCallback(ChannelServerResolver.class, "receiveMsg") {
    public Void handle(ChannelServerResolver channelServerResolver, ErrorArgs args) {
      ChannelServerResolver.dispatchReceiveMsg(channelServerResolver, args.first, (MulticastSocket) args.second);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (ErrorArgs) eventArgs);
    }
  };
  private static final ReceiveEvent didReceiveMsgEvent = new ReceiveEvent(ChannelServerResolver.class, "didReceiveMsg") {
    public Void handle(ChannelServerResolver channelServerResolver, ReceiveEventArgs eventArgs) {
      ChannelServerResolver.dispatchDidReceiveMsg(channelServerResolver, (IOException) eventArgs.first, eventArgs.second, (String) eventArgs.third);
      return null;
    }

    @Override
    public Object invoke(Object obj, EventArgs eventArgs) {
      return this.handle((ChannelServerResolver) obj, (ReceiveEventArgs) eventArgs);
    }
  };
  /**
   * Set only by startBroadcasting; while false, sendBroadcastIfNeeded returns at once, so
   * listening mode never sends.
   */
  private boolean broadcastEnabled;
  private Task broadcastTask;
  // Replaced on every session reset; callbacks carrying an older one are ignored.
  private volatile Object generation;
  private Task joinTask;
  private final Listener listener;
  private WifiManager.MulticastLock multicastLock;
  private NetworkInterface networkInterface;
  private NetworkMonitor networkMonitor;
  private Task retryTask;
  private TaskExecutor sendLoop;
  private String prefix;
  /**
   * Keeps onPayload to one call per session; it is cleared on retry, network loss, session change
   * and stop.
   */
  private boolean prefixMatched;
  /**
   * Concatenated network type name and extra info; when it differs from the current value,
   * refreshJoinState starts a new session.
   */
  private String sessionKey;
  private MulticastSocket socket;
  /**
   * Values follow stateName: 1 stopped, 2 joining, 3 joined, 4 waiting for network. Starting at 1
   * lets the first start call pass its state check.
   */
  private int state = 1;
  private final TaskExecutor workLoop;
  private NetworkMonitor.NetworkChangeListener stateListener = new NetworkMonitor.NetworkChangeListener() {
    @Override
    public void onNetworkChanged(boolean hasConnection, String networkType, String networkSubType) {
      ChannelServerResolver.dispatchUpdateJoinState(ChannelServerResolver.this);
    }
  };
  private String payload;
  private TaskExecutor receiveLoop;
  private final WifiManager wifiManager;

  static void dispatchDidJoinGroup(ChannelServerResolver channelServerResolver, IOException iOException, Object generation, MulticastSocket multicastSocket, NetworkInterface networkInterface) {
    channelServerResolver.onJoinGroupFinished(iOException, generation, multicastSocket, networkInterface);
  }

  static void dispatchDidReceiveMsg(ChannelServerResolver channelServerResolver, IOException iOException, Object generation, String message) {
    channelServerResolver.onReceiveMessage(iOException, generation, message);
  }

  static void dispatchDidSendBroadcast(ChannelServerResolver channelServerResolver, Object generation, IOException iOException) {
    channelServerResolver.onBroadcastSent(generation, iOException);
  }

  static void dispatchJoinGroupInSendLoop(ChannelServerResolver channelServerResolver, Object generation) {
    channelServerResolver.joinGroup(generation);
  }

  static void dispatchReceiveMsg(ChannelServerResolver channelServerResolver, Object generation, MulticastSocket multicastSocket) {
    channelServerResolver.receiveLoop(generation, multicastSocket);
  }

  static void dispatchSendBroadcast(ChannelServerResolver channelServerResolver, Object generation, MulticastSocket multicastSocket, NetworkInterface networkInterface, String tag) {
    channelServerResolver.sendBroadcastPacket(generation, multicastSocket, networkInterface, tag);
  }

  static void dispatchSendBroadcastIfNeed(ChannelServerResolver channelServerResolver) {
    channelServerResolver.sendBroadcastIfNeeded();
  }

  static void dispatchUpdateJoinState(ChannelServerResolver channelServerResolver) {
    channelServerResolver.refreshJoinState();
  }

  public interface Listener {
    void onMessage(String message);
    void onPayload(String payload);
  }

  /**
   * Cancels the delayed rejoin and the pending rebroadcast; a join already posted to the send
   * executor is not cancelled here.
   */
  private void cancelPendingTasks() {
    if (this.retryTask != null) {
      this.retryTask.cancel();
      this.retryTask = null;
    }
    if (this.broadcastTask != null) {
      this.broadcastTask.cancel();
      this.broadcastTask = null;
    }
  }

  /**
   * Runs on the work executor. A socket joined for an older generation is closed so it is not left
   * open. On success the socket and interface are stored, the blocking read starts on the receive
   * executor, and the first broadcast goes out at once.
   */
  private void onJoinGroupFinished(IOException iOException, Object generation, MulticastSocket multicastSocket, NetworkInterface networkInterface) {
    if (generation != this.generation) {
      IoUtils.closeQuietly(multicastSocket);
      return;
    }
    this.joinTask = null;
    this.networkInterface = null;
    // joinGroup posts either an IOException with no socket or a socket with no error; only those
    // two combinations are acted on.
    if (multicastSocket == null && iOException != null) {
      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugFormat(TAG, "%s~ join multicast group %s:%d failed, caused by %s, try again later!", "ChannelServerResolver", Service_IP, 3333, iOException);
      }
      scheduleRetry();
    } else if (multicastSocket != null && iOException == null) {
      this.socket = multicastSocket;
      this.networkInterface = networkInterface;
      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugFormat(TAG, "%s~ join multicast group %s:%d succeed!", "ChannelServerResolver", Service_IP, 3333);
      }
      setState(3);
      this.receiveLoop.post(TaskFactory.bindTwoArgs(receiveMsgEvent, this, generation, multicastSocket).build());
      sendBroadcastIfNeeded();
    }
  }

  private void onReceiveMessage(IOException iOException, Object generation, String newMessage) {
    if (generation != this.generation) {
      return;
    }
    // A read error tears the socket down through scheduleRetry, which rejoins ten seconds later.
    if (newMessage == null && iOException != null) {
      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugFormat(TAG, "%s~ receiveNewMessage failed, caused by: %s", "ChannelServerResolver", iOException);
      }
      scheduleRetry();
    } else if (newMessage != null && iOException == null) {
      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugFormat(TAG, "%s~ receiveNewMessage: %s", "ChannelServerResolver", newMessage);
      }
      this.listener.onMessage(newMessage);

      // the first message starting with the prefix delivers the payload
      if (!this.prefixMatched && newMessage.startsWith(this.prefix)) {
        final String payload = newMessage.substring(this.prefix.length());
        this.prefixMatched = true;
        this.payload = payload;
        this.listener.onPayload(payload);
      }
    }
  }

  /**
   * Must be constructed on the thread whose executor becomes the work loop, because checkThread
   * compares every public call against it.
   */
  public ChannelServerResolver(Listener callback) {
    this.listener = callback;
    this.workLoop = TaskExecutor.current();
    this.networkMonitor = NetworkMonitor.getInstance();
    this.wifiManager = (WifiManager)AppContext.get().getApplicationContext().getSystemService("wifi");
  }

  /**
   * After a successful send, the next sendBroadcastIfNeeded is scheduled for 5000 ms later; any
   * earlier pending one is cancelled first, so only one is ever queued. A failed send instead goes
   * through scheduleRetry.
   */
  private void onBroadcastSent(Object generation, IOException iOException) {
    if (generation != this.generation) {
      return;
    }
    if (iOException != null) {
      scheduleRetry();
      return;
    }
    if (this.broadcastTask != null) {
      this.broadcastTask.cancel();
    }
    final ScheduledTask task = (ScheduledTask)TaskFactory.bindNoArgs(sendBroadcastIfNeedEvent, this).build();
    this.broadcastTask = task;
    this.workLoop.postDelayed(task, 5000L);
  }

  /**
   * Runs on the send executor, so creating the socket and joining the group never block the work
   * executor. Either outcome is posted back with the generation it was started under.
   */
  private void joinGroup(final Object generation) {
    MulticastSocket multicastSocket = null;
    try {
      multicastSocket = new MulticastSocket(Service_PORT);
      CommandRegistry.register(multicastSocket, ChannelManager.class, 0);
      final InetAddress byName = InetAddress.getByName(Service_IP);
      if (!byName.isMulticastAddress()) {
        throw new IllegalArgumentException(byName.getHostAddress() + " is not multicast address!");
      }
      // When a physical interface is found, the socket is bound to it, so joining and later sends
      // use that interface; otherwise the system default is used and null is reported back.
      final NetworkInterface networkInterface = NetworkUtils.findPhysicalInterface();
      if (networkInterface == null) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
          Logger2.debugFormat(TAG, "%s~ join multicast group %s:%d", "ChannelServerResolver", Service_IP, Service_PORT);
        }
        multicastSocket.joinGroup(byName);
      } else {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
          Logger2.debugFormat(TAG, "%s~ join multicast group %s:%d at %s", "ChannelServerResolver", Service_IP, Service_PORT, networkInterface.getName());
        }
        multicastSocket.setNetworkInterface(networkInterface);
        multicastSocket.joinGroup(byName);
      }
      this.workLoop.post(TaskFactory.bindFourArgs(didJoinGroupEvent, this, null, generation, multicastSocket, networkInterface).build());
    } catch (IOException e) {
      // The failed socket is unregistered and closed here because onJoinGroupFinished receives
      // only the error.
      CommandRegistry.unregister(multicastSocket);
      IoUtils.closeQuietly(multicastSocket);
      this.workLoop.post(TaskFactory.bindPartial(didJoinGroupEvent, this, e, generation, null).build());
    }
  }

  /**
   * Runs on the receive executor, reusing one 1024-byte buffer; datagrams longer than that are
   * truncated. The loop ends on the first IOException, which is posted so the work executor can
   * decide whether to retry.
   */
  private void receiveLoop(Object generation, MulticastSocket multicastSocket) {
    DatagramPacket datagramPacket = new DatagramPacket(new byte[1024], 1024);
    while (true) {
      try {
        multicastSocket.receive(datagramPacket);
        // stop and session changes replace the generation, so the next packet after either makes
        // the loop exit without posting anything.
        if (this.generation != generation) {
          return;
        }
        // Decoded with the platform default charset and trimmed, so a whitespace-only datagram
        // counts as empty and is only logged.
        String message = new String(datagramPacket.getData(), 0, datagramPacket.getLength()).trim();
        if (!TextUtils.isEmpty(message)) {
          this.workLoop.post(TaskFactory.bindThreeArgs(didReceiveMsgEvent, this, null, generation, message).build());
        } else if (Logger2.isLoggable(TAG, Log.WARN)) {
          Logger2.warnFormat(TAG, "%s~ receive empty packet!", "ChannelServerResolver");
        }
      } catch (IOException e) {
        this.workLoop.post(TaskFactory.bindThreeArgs(didReceiveMsgEvent, this, e, generation, null).build());
        return;
      }
    }
  }

  private void sendBroadcastPacket(Object generation, MulticastSocket multicastSocket, NetworkInterface networkInterface, String tag) {
    if (generation != this.generation) {
      return;
    }
    String hostAddress = null;
    Enumeration<InetAddress> inetAddresses = networkInterface == null ? null : networkInterface.getInetAddresses();
    while (true) {
      if (inetAddresses == null || !inetAddresses.hasMoreElements()) {
        break;
      }
      InetAddress nextElement = inetAddresses.nextElement();
      if (!nextElement.isLoopbackAddress() && nextElement.getHostAddress().length() <= 24) {
        hostAddress = nextElement.getHostAddress();
        break;
      }
    }
    if (TextUtils.isEmpty(hostAddress)) {
      IOException iOException = new IOException("Can't find host address for " + networkInterface);
      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugFormat(TAG, "%-15s~ send broadcast [%s] failed, caused by %s", "ChannelServerResolver", tag, iOException);
      }
      this.workLoop.post(TaskFactory.bindTwoArgs(didSendBroadcastEvent, this, generation, iOException).build());
      return;
    }
    // the broadcast is the prefix followed by the local host address
    final String message = tag + hostAddress;
    try {
      final InetAddress byName = InetAddress.getByName(Service_IP);
      final byte[] bytes = message.getBytes();
      multicastSocket.send(new DatagramPacket(bytes, bytes.length, byName, Service_PORT));
      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugFormat(TAG, "%-15s~ send broadcast [%s] succeed!", "ChannelServerResolver", message);
      }
      this.workLoop.post(TaskFactory.bindTwoArgs(didSendBroadcastEvent, this, generation, null).build());
      return;
    } catch (IOException e) {
      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugFormat(TAG, "%-15s~ send broadcast [%s] failed, caused by %s", "ChannelServerResolver", message, e);
      }
      this.workLoop.post(TaskFactory.bindTwoArgs(didSendBroadcastEvent, this, generation, e).build());
    }
  }

  /**
   * Clears broadcastTask because this call is either that delayed task firing or the immediate
   * first send. Socket, interface and prefix are read here on the work executor and bound into the
   * task, so the send executor never reads these fields itself.
   */
  private void sendBroadcastIfNeeded() {
    if (!this.broadcastEnabled) {
      return;
    }
    this.broadcastTask = null;
    this.sendLoop.post(TaskFactory.bindFourArgs(sendBroadcastEvent, this, this.generation, this.socket, this.networkInterface, this.prefix).build());
  }

  /**
   * Returns early on an unchanged state so only real transitions are logged.
   */
  private void setState(int newState) {
    if (this.state == newState) {
      return;
    }
    Logger2.debugFormat(TAG, "%s~ state changed: %s -> %s", "ChannelServerResolver", stateName(this.state), stateName(newState));
    this.state = newState;
  }

  /**
   * Order matters: refreshJoinState posts the join to sendLoop, so the executors must exist first.
   * The multicast lock lets the Wi-Fi interface deliver multicast packets to the app while
   * listening.
   */
  private void start() {
    this.networkMonitor.addListener(this.stateListener);
    this.receiveLoop = TaskExecutor.create("resolver-receiver");
    this.sendLoop = TaskExecutor.create("resolver-send");
    this.multicastLock = this.wifiManager.createMulticastLock("ChannelServerResolver");
    this.multicastLock.acquire();
    refreshJoinState();
  }

  public static String stateName(int state) {
    switch (state) {
      case 1:
        return "stoped";
      case 2:
        return "joining-broadcast";
      case 3:
        return "joined-broadcast";
      case 4:
        return "wait-network";
      default:
        return "unknow-" + state;
    }
  }

  /**
   * Closes and forgets the socket and payload, cancels pending tasks, then queues refreshJoinState
   * for 10000 ms later in state 2. The generation is kept, so the same session rejoins. joinTask
   * is already null on these paths, so the delayed refresh goes on to post a new join.
   */
  private void scheduleRetry() {
    if (this.socket != null) {
      CommandRegistry.unregister(this.socket);
    }
    IoUtils.closeQuietly(this.socket);
    this.socket = null;
    this.prefixMatched = false;
    this.payload = null;
    cancelPendingTasks();
    final ScheduledTask task = (ScheduledTask)TaskFactory.bindNoArgs(updateJoinStateEvent, this).build();
    this.retryTask = task;
    this.workLoop.postDelayed(task, 10000L);
    setState(2);
  }

  /**
   * Throws an Error, not an exception, when a public method runs on any executor other than the
   * one captured in the constructor.
   */
  private void checkThread() {
    if (TaskExecutor.current() != this.workLoop) {
      final StringBuilder sb = new StringBuilder("Can't access this method on wrong loop, should on ");
      sb.append(this.workLoop);
      sb.append(", current is:");
      sb.append(TaskExecutor.current());
      throw new IllegalAccessError(sb.toString());
    }
  }

  /**
   * Three outcomes: with no connection it drops the socket and session and waits in state 4. On a
   * new network key it drops the socket, replaces the generation and falls to state 1. It then
   * posts a join unless already joined or a join is in flight.
   */
  private void refreshJoinState() {
    cancelPendingTasks();
    if (!this.networkMonitor.isConnected()) {
      if (this.socket != null) {
        IoUtils.closeQuietly(this.socket);
        CommandRegistry.unregister(this.socket);
        this.socket = null;
      }
      this.prefixMatched = false;
      this.payload = null;
      this.sessionKey = null;
      this.networkInterface = null;
      setState(4);
      return;
    }
    final String networkKey = this.networkMonitor.getTypeName() + this.networkMonitor.getExtraInfo();
    if (!StringUtils.equals(this.sessionKey, networkKey)) {
      if (this.socket != null) {
        IoUtils.closeQuietly(this.socket);
        CommandRegistry.unregister(this.socket);
        this.socket = null;
      }
      this.prefixMatched = false;
      this.payload = null;
      this.networkInterface = null;
      this.sessionKey = networkKey;
      // A fresh token makes every task still carrying the old one be ignored when it reaches a
      // callback.
      this.generation = new Object();
      this.joinTask = null;
      setState(1);
    }
    if (this.state == 3) {
      return;
    }
    // A join for this session is already queued or running, so a second one is not posted.
    if (this.state == 2 && this.joinTask != null) {
      return;
    }
    setState(2);
    this.networkInterface = null;
    final ScheduledTask task = (ScheduledTask)TaskFactory.bindOneArg(joinGroupInSendLoopEvent, this, this.generation).build();
    this.joinTask = task;
    this.sendLoop.post(task);
  }

  /**
   * Only valid from state 1; a second start is logged and ignored. name and channel form the
   * prefix that is sent and matched, e.g. "tv" and 7 give a prefix ending "#tv#7#".
   */
  public void startBroadcasting(long channel, String name) {
    checkThread();
    if (this.state != 1) {
      Logger2.errorFormat(TAG, "%s~ setup already setup!", "ChannelServerResolver");
      return;
    }
    this.broadcastEnabled = true;
    this.prefix = String.format(Locale.CHINA, "Linkmove#%s#%d#", name, channel);
    start();
  }

  /**
   * Same setup as startBroadcasting but with sending disabled, so this side only reads and matches
   * the prefix.
   */
  public void startListening(long channel, String name) {
    this.prefixMatched = false;
    checkThread();
    if (this.state != 1) {
      Logger2.errorFormat(TAG, "%s~ setup already setup!", "ChannelServerResolver");
      return;
    }
    this.broadcastEnabled = false;
    this.prefix = String.format(Locale.CHINA, "Linkmove#%s#%d#", name, channel);
    start();
  }

  /**
   * The generation is replaced before the socket closes, so the IOException this raises in the
   * blocked receive loop, and any other callback still in flight, is discarded. The executors are
   * then quit, the listener and lock released, and the state returns to 1 so a start call is
   * accepted again.
   */
  public void stop() {
    checkThread();
    if (this.state == 1) {
      return;
    }
    this.prefixMatched = false;
    this.payload = null;
    this.prefix = null;
    this.generation = new Object();
    this.networkMonitor.removeListener(this.stateListener);
    CommandRegistry.unregister(this.socket);
    IoUtils.closeQuietly(this.socket);
    this.socket = null;
    this.multicastLock.release();
    this.multicastLock = null;
    this.receiveLoop.quit();
    this.receiveLoop = null;
    this.sendLoop.quit();
    this.sendLoop = null;
    cancelPendingTasks();
    setState(1);
  }
}
