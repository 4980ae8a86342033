/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A named logger that writes plain lines to stderr. Messages may carry "{}" placeholders that are
 * filled from the arguments in order; a Throwable given as the last argument has its stack trace
 * printed after the line.
 */
public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        write("INFO", msg, new Object[0]);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable t) {
        write("WARN", String.valueOf(t), new Object[] {t});
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, new Object[] {t});
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), new Object[] {t});
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        String text = msg == null ? "null" : msg;
        int from = 0;
        while (true) {
            int at = text.indexOf("{}", from);
            if (at < 0 || args == null || argIndex >= args.length) {
                sb.append(text.substring(from));
                break;
            }
            sb.append(text, from, at);
            sb.append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        Throwable t = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        PrintStream out = System.err;
        synchronized (out) {
            out.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }
}
