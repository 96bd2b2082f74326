/*
 * Static, mutable keys for one call service: its name, names for a body, a config and two
 * exception kinds, three dotted function identifiers, and a debug flag that starts false.
 */
package callservice.keys;

public abstract class CallServiceKeys {

    public static String serviceName = "callservice";

    public static boolean debugEnabled;

    public static String bodyName = "callservice_body";
    public static String configName = "callservice_config";
    public static String requestExceptionName = "callservice_request_exception";
    public static String bodyExceptionName = "callservice_body_exception";

    public static String checkBodyFunction = "callservice.function.check.body";
    public static String checkConfigFunction = "callservice.function.check.config";
    public static String checkReplyFunction = "callservice.function.check.reply";

}
