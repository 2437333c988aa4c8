package kd.tmc.fca;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DataStore;

/**
 * Base of the job tests: every test starts on the sample records of the console start, with no form open.
 */
public abstract class HostTestBase {

    @BeforeEach
    void resetHost() {
        SessionManager.clear();
        DataStore.clear();
        DataStore.loadData(Path.of("stubs/data/sample.json"));
    }

    /** Loads records given as a data file's JSON into the store, as the console's {@code data} command does. */
    protected static void seed(String json) throws IOException {
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, json);
        DataStore.loadData(file);
        Files.delete(file);
    }

    /** The texts of the notifications the view has shown, in order. */
    protected static List<String> notices(FormView view) {
        return view.getNotices().stream().map(FormView.Notice::text).collect(Collectors.toList());
    }
}
