/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    /** {@code count} fresh pks (the same sequence the store uses for new records; the table name is not needed). */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
