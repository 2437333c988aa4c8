/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The data of an open form. Fields are read and written by key; an entry field without a row index
 * means the entry's current row. setValue fires propertyChanged on the form's plug-ins unless the
 * model is between beginInit and endInit.
 */
public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    DynamicObject getDataEntity();
    MainEntityType getDataEntityType();
    IDataEntityProperty getProperty(String key);
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int createNewEntryRow(String entryKey);
    void deleteEntryRow(String entryKey, int row);
    void deleteEntryData(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void beginInit();
    void endInit();
    boolean getDataChanged();
    void setDataChanged(boolean changed);
}
