/*
 * Translates IPC command codes into readable method names for IpcClosure: negative codes name
 * requests, such as -4 to "start-play", and positive codes name notifications, such as 3 to
 * "play-end".
 */
package app.channel;

import ashy.earl.ipc.IpcClosure;

public class EventNameMapper implements IpcClosure.MethodNameResolver {
  @Override
  public String resolveName(int cmd) {
    switch (cmd) {
      case -8:
        return "get-torralix-debug-info";
      case -7:
        return "get-cache-info";
      case -6:
        return "get-next-play-info";
      case -5:
        return "get-current-play-info";
      case -4:
        return "start-play";

      case -3:
        return "set-showpad-cache-listener";
      case -2:
        return "set-showpad-sections";
      case -1:
        return "get-screen-info";

      case 2:
        return "screen-info-changed";
      case 1:
        return "cache-changed";
      case 3:
        return "play-end";
      default:
        break;
    }
    // Any unmapped code, including 0, falls through to null.
    return null;
  }
}
