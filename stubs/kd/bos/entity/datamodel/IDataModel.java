/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The data of one open form: a header data entity of the form's entity type with its entry rows.
 * Field values are read and written by field key (and row index for entry fields); a change
 * made by setValue outside beginInit/endInit is reported to the form's plug-ins (propertyChanged).
 */
public interface IDataModel {

    MainEntityType getDataEntityType();

    /** The header data entity. */
    DynamicObject getDataEntity();

    /** The header data entity (includeEntry: with its entry rows loaded; the stand-in always has them). */
    DynamicObject getDataEntity(boolean includeEntry);

    /** The property of a field key (header or entry field), or null. */
    IDataEntityProperty getProperty(String key);

    /** Value of a header field, or of an entry field in the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    /** Sets the entry's current (focused) row, as a user clicking a row does. */
    void setEntryCurrentRowIndex(String entryKey, int row);

    /** Appends a new row; returns its index. */
    int createNewEntryRow(String entryKey);

    /** Appends a row holding the values of data; returns its index. */
    int createNewEntryRow(String entryKey, DynamicObject data);

    /** Inserts a row holding the values of data at row; returns its index. */
    int createNewEntryRow(String entryKey, int row, DynamicObject data);

    /** Inserts a new row at row; returns its index. */
    int insertEntryRow(String entryKey, int row);

    /** Inserts count new rows at row; returns their indexes. */
    int[] batchInsertEntryRow(String entryKey, int row, int count);

    /** Appends count new rows; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    /** Removes all rows of the entry. */
    void deleteEntryData(String entryKey);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    /** Starts a batch of changes during which setValue reports no propertyChanged. */
    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    /** Re-reads the entry rows from a changed collection (the collection is the model's own). */
    void updateEntryCache(DynamicObjectCollection entryRows);

    /** Refreshes the model's cached data after direct changes to the data entity. */
    void updateCache();

    /** A service of the model by type (time service, user service, ...), or null. */
    <T> T getService(Class<T> type);
}
