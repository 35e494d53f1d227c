/*
 * Gives the program a static logging entry point: rootTree forwards each debug or info call, and
 * each tag, to every tree in the array that getTrees returns. Each forwarding method reads that
 * array once at its start and loops over that one array. Tags live per thread inside each tree, so
 * rootTree.tag on one thread does not affect calls made on another.
 */
package app.logging;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;

public final class LogFacade {

    public abstract static class LogTree {
        /**
         * Being a ThreadLocal, a tag set here is visible only to the thread that set it.
         */
        private final ThreadLocal<String> explicitTag = new ThreadLocal<>();

        public abstract void logDebug(String message, Object... args);
        public abstract void logInfo(String message, Object... args);

        public final ThreadLocal getExplicitTag() {
            return explicitTag;
        }
    }

    public static final LogForest rootTree = new LogForest(null);

    // Dispatches every call to all trees in the current snapshot.
    public static final class LogForest extends LogTree {

        private LogForest() {}

        /**
         * Only forwards to the private constructor; rootTree passes null as the marker.
         */
        public LogForest(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Sets the tag on every tree for the calling thread and returns this forest, so a call can
         * chain, as in rootTree.tag("Pay").logInfo(msg).
         */
        public final LogTree tag(final String tag) {
            Intrinsics.checkNotNullParameter(tag, "tag");
            LogTree[] array = getTrees();
            for (LogTree tree : array) {
                tree.getExplicitTag().set(tag);
            }
            return this;
        }

        @Override
        public void logDebug(String message, final Object... args) {
            // Rejects a null args array before any tree is called.
            Intrinsics.checkNotNullParameter(args, "args");
            LogTree[] array = getTrees();
            for (LogTree tree : array) {
                // Each tree gets its own copy of args, so a tree that changes its array cannot
                // alter what the next tree receives.
                tree.logDebug(message, Arrays.copyOf(args, args.length));
            }
        }

        @Override
        public void logInfo(String message, final Object... args) {
            Intrinsics.checkNotNullParameter(args, "args");
            LogTree[] array = getTrees();
            for (LogTree tree : array) {
                tree.logInfo(message, Arrays.copyOf(args, args.length));
            }
        }
    }

    public static final LogTree[] getTrees() {
        return (treesSnapshot);
    }

    private static final ArrayList<LogTree> trees = new ArrayList<>();
    private static volatile LogTree[] treesSnapshot = new LogTree[0];
}
