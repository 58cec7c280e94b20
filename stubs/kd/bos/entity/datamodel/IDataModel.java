// Stand-in for the host platform's IDataModel: the data of a page, read and written by field key.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String prop);

    Object getValue(String prop, int row);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean changed);

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();
}
