/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.list.option;

/** Display options of a list; mergeRow = rows of the same bill shown merged (one line per bill). */
public class ListUserOption {

    private boolean mergeRow = true;

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
