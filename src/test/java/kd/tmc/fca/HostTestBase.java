package kd.tmc.fca;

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

    /** The texts of the notifications the view has shown, in order. */
    protected static List<String> notices(FormView view) {
        return view.getNotices().stream().map(FormView.Notice::text).collect(Collectors.toList());
    }
}
