/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.datamodel;

/** One row of a list: the record's pk, the entry row's pk (entry lists), its name/number and row index. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String name;
    private String number;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }

    @Override
    public String toString() {
        return "row " + rowKey + " pk=" + primaryKeyValue + (entryPrimaryKeyValue == null ? "" : " entry=" + entryPrimaryKeyValue);
    }
}
