package com.dorsazo.player.showpad;

/**
 * Names of the ShowPadQueryService messages, for its log lines.
 */
final class DataHelper {
    private DataHelper() {
    }

    static String getMsgName(int what) {
        switch (what) {
            case 1:
                return "CONNECT";
            case 2:
                return "DISCONNECT";
            case 3:
                return "PLAY_SECTIONS";
            case 4:
                return "GET_CURRENT_STATE";
            case 5:
                return "SAVE_SECTIONS";
            case 6:
                return "PLAY_TASKS";
            case 20:
                return "CURRENT_STATE";
            case 21:
                return "STATE_CHANGED";
            default:
                return "UNKNOWN(" + what + ")";
        }
    }
}
