/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

/** Registry of the forms opened in this JVM, so the console and tests can reach child forms. */
public final class SessionManager {
    private static final List<FormView> VIEWS = new ArrayList<>();

    private SessionManager() {
    }

    public static synchronized void add(FormView view) { VIEWS.add(view); }

    public static synchronized void remove(FormView view) { VIEWS.remove(view); }

    /** The open forms, oldest first. */
    public static synchronized List<FormView> getViews() { return new ArrayList<>(VIEWS); }

    /** The most recently opened form that is still open, or null. */
    public static synchronized FormView getCurrent() { return VIEWS.isEmpty() ? null : VIEWS.get(VIEWS.size() - 1); }

    /** The most recently opened open form with this form id (or, for lists, bill form id), or null. */
    public static synchronized FormView find(String formId) {
        for (int i = VIEWS.size() - 1; i >= 0; i--) {
            FormView v = VIEWS.get(i);
            if (formId.equals(v.getFormId()) || formId.equals(v.getEntityId())) {
                return v;
            }
        }
        return null;
    }

    /** Forgets every open form. */
    public static synchronized void clear() { VIEWS.clear(); }
}
