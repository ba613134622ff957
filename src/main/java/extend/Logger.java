/*
 * Prints each message to standard output behind a bracketed timestamp, reusing one shared static
 * buffer for every call.
 */
package extend;

import common.BlendState;

public class Logger {

    private static StringBuffer buffer = new StringBuffer();

    public static void log(String msg) {
        buffer.setLength(0);
        buffer.append("[").append(BlendState.timestamp()).append("] ").append(msg);
        System.out.println(buffer.toString());
    }
}
