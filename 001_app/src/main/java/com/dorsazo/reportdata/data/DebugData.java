/*
 * Result records for diagnostic checks: DebugInfo carries a pass flag, an info text and a
 * suggestion, and each subclass tags one kind of check, two of them with an extra field.
 */
package com.dorsazo.reportdata.data;

// 诊断的数据
public class DebugData {
    public static class DebugInfo implements DebugAttr {
        public boolean resultBool;
        public String info;
        public String suggestion;
        /**
         * Set by neither constructor, so it stays null unless it is assigned.
         */
        public String ItemDesc;

        /**
         * Leaves resultBool false and every string null until the fields are set directly.
         */
        public DebugInfo() {
        }

        public DebugInfo(boolean resultBool, String info, String suggestion) {
            this.resultBool = resultBool;
            this.info = info;
            this.suggestion = suggestion;
        }
    }

    // external wan
    public static class WanDebugInfo extends DebugInfo {
        public WanDebugInfo(boolean resultBool, String info, String suggestion) {
            super(resultBool, info, suggestion);
        }
    }

    // internal lan
    public static class LanDebugInfo extends DebugInfo {
        /**
         * Not filled by the constructor; it must be assigned after construction.
         */
        public String posIp;

        public LanDebugInfo(boolean resultBool, String info, String suggestion) {
            super(resultBool, info, suggestion);
        }
    }

    // screen
    public static class ScreenDebugInfo extends DebugInfo {
        /**
         * Starts as an empty string rather than null.
         */
        public String screenName = "";

        public ScreenDebugInfo(boolean resultBool, String info, String suggestion) {
            super(resultBool, info, suggestion);
        }
    }

    //config
    public static class ConfigDebugInfo extends DebugInfo {
        public ConfigDebugInfo(boolean resultBool, String info, String suggestion) {
            super(resultBool, info, suggestion);
        }
    }

    // api
    public static class ApiDebugInfo extends DebugInfo {
        public ApiDebugInfo(boolean resultBool, String info, String suggestion) {
            super(resultBool, info, suggestion);
        }
    }

    /**
     * Empty marker interface, implemented by DebugInfo and therefore by every result type.
     */
    public interface DebugAttr {
    }
}
