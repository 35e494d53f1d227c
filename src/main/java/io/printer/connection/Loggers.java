/*
 * Builds the two AppLogger implementations. ConsoleLogger is the root: it writes a timestamped
 * line to standard output and passes the raw record to its attached LogTargets. PrefixedLogger
 * adds a tag to each message and forwards every call to its parent, target attachment included. A
 * chain of prefixed loggers therefore ends at one root, and that root holds every target.
 */
package io.printer.connection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Makes the app's loggers: the console logger the app starts with, and loggers that mark each
 * message with a module tag ("[KSF] ...") and pass it on to another logger.
 */
public final class Loggers {

    private Loggers() {
    }

    /** A logger that writes to standard output and passes each record to its attached targets. */
    public static AppLogger createConsole() {
        return new ConsoleLogger();
    }

    /** A logger that puts "[tag] " before each message and passes it on to parent. */
    public static AppLogger createPrefixed(String tag, AppLogger parent) {
        return new PrefixedLogger(tag, parent);
    }

    /**
     * Same as createPrefixed.
     */
    public static AppLogger create(String tag, AppLogger parent) {
        return createPrefixed(tag, parent);
    }

    static final class ConsoleLogger implements AppLogger {

        /**
         * A CopyOnWriteArrayList lets a target be attached while another thread is writing; the
         * loop in write iterates over a snapshot.
         */
        private final List<LogTarget> targets = new CopyOnWriteArrayList<>();

        @Override
        public void log(Level level, String message) {
            write(level, message, null);
        }

        @Override
        public void logWithCause(Level level, String message, Throwable cause) {
            write(level, message, cause);
        }

        @Override
        public void logWithFlag(Level level, String message, boolean flag) {
            // When flag is set, only the placeholder reaches the console and the targets, never
            // the message text.
            write(level, flag ? "<sensitive content hidden>" : message, null);
        }

        @Override
        public void attachTarget(LogTarget target) {
            // Null targets are ignored, so publish never meets a null element.
            if (target != null) {
                targets.add(target);
            }
        }

        private void write(Level level, String message, Throwable cause) {
            // Each call creates a new formatter, because SimpleDateFormat is not thread-safe and
            // write can run on several threads.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            StringBuilder line = new StringBuilder();
            // A null level prints an empty level name.
            line.append(time).append(' ').append(level == null ? "" : level.getName()).append(' ').append(message);
            if (cause != null) {
                StringWriter trace = new StringWriter();
                cause.printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace);
            }
            System.out.println(line);
            for (LogTarget target : targets) {
                // Targets receive the bare message and cause, without the timestamp, the level
                // name or the stack-trace text.
                target.publish(level, message, cause);
            }
        }
    }

    static final class PrefixedLogger implements AppLogger {

        private final String prefix;
        private final AppLogger parent;

        PrefixedLogger(String tag, AppLogger parent) {
            // A null or empty tag gives no prefix. Tags nest: createPrefixed("B",
            // createPrefixed("A", root)) turns "msg" into "[A] [B] msg".
            this.prefix = tag == null || tag.isEmpty() ? "" : "[" + tag + "] ";
            this.parent = parent;
        }

        @Override
        public void log(Level level, String message) {
            parent.log(level, prefix + message);
        }

        @Override
        public void logWithCause(Level level, String message, Throwable cause) {
            parent.logWithCause(level, prefix + message, cause);
        }

        @Override
        public void logWithFlag(Level level, String message, boolean flag) {
            // The flag is forwarded, so the root hides the whole message, prefix included.
            parent.logWithFlag(level, prefix + message, flag);
        }

        @Override
        public void attachTarget(LogTarget target) {
            // The target is attached to the root, so it receives every message that reaches the
            // root, not only those with this tag.
            parent.attachTarget(target);
        }
    }
}
