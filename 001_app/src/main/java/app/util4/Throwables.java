package app.util4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * 异常栈转字符串
 */
public abstract class Throwables {

    public static String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        // The PrintStream and new String both use the platform default charset, so the bytes
        // decode back to the same text.
        PrintStream writer = new PrintStream(buff);
        throwable.printStackTrace(writer);
        writer.flush();
        try {
            return new String(buff.toByteArray());
        } finally {
            try {
                // ByteArrayOutputStream.close has no effect; the catch exists only because close
                // declares IOException.
                buff.close();
            } catch (IOException ignore) {
                // ignore as should never happen
            }
        }
    }

    /**
     * 移除异常栈信息
     *
     * @param cause the {@link Throwable} to update.
     * @param clazz the {@link Class} which contains the method.
     * @param method the method name that should be shown.
     * @param <T> type of the cause.
     * @return  the passed in {@link Throwable}.
     */
    public static <T extends Throwable> T unknownStackTrace(T cause, Class<?> clazz, String method) {
        // Replaces the entire trace with one frame that has no file and line -1. This has no
        // effect on a throwable built with a non-writable stack trace.
        cause.setStackTrace(new StackTraceElement[] { new StackTraceElement(clazz.getName(), method, null, -1) });
        return cause;
    }
}
