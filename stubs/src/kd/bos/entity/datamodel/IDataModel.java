/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObjectType getDataEntityType();

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    void batchCreateNewEntryRow(String entryKey, int rowCount);

    void beginInit();

    void endInit();
}
