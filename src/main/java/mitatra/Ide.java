package mitatra;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

/** The IDE's threads, open projects and the time formats the tools answer with. */
public final class Ide {

    /** A block run on the event thread. */
    public interface Block {
        void run() throws Exception;
    }

    /** A block with a value, run on the event thread or under a read action. */
    public interface Value<T> {
        T get() throws Exception;
    }

    private Ide() {}

    public static List<Project> openProjects() {
        return Arrays.asList(ProjectManager.getInstance().getOpenProjects());
    }

    /** Runs the block on the event thread and waits; what it throws is thrown here. */
    public static void edtRun(Block block) throws Exception {
        edt(() -> {
            block.run();
            return null;
        });
    }

    /** Runs the block on the event thread, waits and returns its value; what it throws is thrown here. */
    public static <T> T edt(Value<T> block) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        ApplicationManager.getApplication().invokeAndWait(() -> {
            try {
                result[0] = block.get();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** Runs the block under a read action and returns its value. */
    public static <T> T read(Value<T> block) throws Exception {
        Exception[] failure = new Exception[1];
        T value = ApplicationManager.getApplication().runReadAction(() -> {
            try {
                return block.get();
            } catch (Exception e) {
                failure[0] = e;
                return null;
            }
        });
        if (failure[0] != null) throw failure[0];
        return value;
    }

    /** ISO-8601 local date-time to the second; null for 0 (not happened yet). */
    public static String iso(long millis) {
        if (millis == 0) return null;
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /** Local "HH:mm". */
    public static String hm(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    public static int clamp(int value, int min, int max) {
        return Waits.clamp(value, min, max);
    }
}
