/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * In-memory model of a form: a header DynamicObject of the form's MainEntityType whose entries are
 * row collections. Field keys are resolved through the entity type (a field whose parent type is
 * an entry is an entry field). setValue outside beginInit/endInit reports the change to the
 * registered propertyChanged listeners (the view's plug-ins).
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Consumer<PropertyChangedArgs>> changeListeners = new ArrayList<>();

    protected AbstractFormDataModel(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    // ---- set-up (used by the view stand-in) ----

    /** Replaces the data entity (new data, or data loaded from the store). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.currentRows.clear();
        this.dataChanged = false;
    }

    /** Creates empty new data of the entity type and makes it the model's data. */
    public DynamicObject createNewData() {
        setDataEntity(new DynamicObject(dataEntityType));
        return dataEntity;
    }

    /** Adds a listener told of every value change made by setValue outside beginInit/endInit. */
    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        changeListeners.add(listener);
    }

    // ---- data and metadata ----

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null && dataEntityType != null) {
            dataEntity = new DynamicObject(dataEntityType);
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (key == null || dataEntityType == null) {
            return null;
        }
        Object p = dataEntityType.getAllFields().get(key);
        if (p instanceof IDataEntityProperty) {
            return (IDataEntityProperty) p;
        }
        return dataEntityType.getProperties().get(key);
    }

    /** The entry a field belongs to, or null for a header field. */
    protected String entryKeyOf(String fieldKey) {
        IDataEntityProperty p = getProperty(fieldKey);
        if (p == null) {
            return null;
        }
        IDataEntityType parent = p.getParent();
        if (parent == null || parent.getName() == null || parent.getName().equals(dataEntityType.getName())) {
            return null;
        }
        return parent.getName();
    }

    /** The data entity that holds a field in a row: the header, or the entry row. */
    protected DynamicObject ownerOf(String key, int row) {
        String entryKey = entryKeyOf(key);
        if (entryKey == null) {
            return getDataEntity();
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null || row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        String entryKey = entryKeyOf(key);
        if (entryKey == null) {
            DynamicObject data = getDataEntity();
            return data == null ? null : data.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = ownerOf(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryKeyOf(key);
        setValue(key, value, entryKey == null ? 0 : getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = ownerOf(key, row);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(key);
        owner.set(key, loadReference(getProperty(key), value));
        Object newValue = owner.get(key);
        dataChanged = true;
        if (initDepth == 0 && !changeListeners.isEmpty() && !same(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, getProperty(key),
                new ChangeData[] {new ChangeData(owner, row, oldValue, newValue)});
            for (Consumer<PropertyChangedArgs> l : new ArrayList<>(changeListeners)) {
                l.accept(args);
            }
        }
    }

    /** A base-data field given an id holds the stored object with that id (the id itself when none is stored). */
    private static Object loadReference(IDataEntityProperty p, Object value) {
        if (!(p instanceof BasedataProp) || value == null || value instanceof DynamicObject
            || "".equals(value) || "0".equals(String.valueOf(value))) {
            return value;
        }
        DynamicObjectType type = ((BasedataProp) p).getComplexType();
        if (!(type instanceof MainEntityType)) {
            return value;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(value, type);
        return loaded == null ? value : loaded;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject data = getDataEntity();
        if (data == null || entryKey == null) {
            return null;
        }
        if (data.containsProperty(entryKey)) {
            return data.getDynamicObjectCollection(entryKey);
        }
        // An entry of an entry: the rows under the current row of its parent entry.
        Object entryType = dataEntityType.getAllEntities().get(entryKey);
        if (entryType instanceof DynamicObjectType) {
            DynamicObjectType parent = ((DynamicObjectType) entryType).getParent();
            if (parent != null && parent.getName() != null && !parent.getName().equals(dataEntityType.getName())) {
                String parentKey = parent.getName();
                DynamicObjectCollection parentRows = getEntryEntity(parentKey);
                int parentRow = getEntryCurrentRowIndex(parentKey);
                if (parentRows != null && parentRow >= 0 && parentRow < parentRows.size()) {
                    return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null || row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return count > 0 ? 0 : -1;
        }
        return row < count ? row : count - 1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private DynamicObject newRow(DynamicObjectCollection rows, DynamicObject data) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        if (data != null && data.getDynamicObjectType() != null) {
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (row.containsProperty(p.getName())) {
                    row.set(p.getName(), data.get(p.getName()));
                }
            }
        }
        return row;
    }

    private int insertRow(String entryKey, int index, DynamicObject data) {
        return insertRow(entryKey, index, data, null);
    }

    /** Inserts a row at index (appends when out of range); a new row gets an id; seq stays 1-based. */
    private int insertRow(String entryKey, int index, DynamicObject data, Object pid) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("no entry '" + entryKey + "' in " + dataEntityType.getName());
        }
        int at = index < 0 || index > rows.size() ? rows.size() : index;
        DynamicObject row = newRow(rows, data);
        if (row.containsProperty("id") && isEmptyId(row.get("id"))) {
            row.set("id", ID.genLongId());
        }
        if (pid != null) {
            row.set("pid", pid);
        }
        rows.add(at, row);
        renumber(rows);
        dataChanged = true;
        Integer current = currentRows.get(entryKey);
        if (current != null && current >= at) {
            currentRows.put(entryKey, current + 1);
        }
        return at;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertRow(entryKey, -1, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject data) {
        return insertRow(entryKey, -1, data);
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject data) {
        return insertRow(entryKey, row, data);
    }

    /**
     * On a tree entry (rows with a "pid") the new row is a child of row: it goes after the row's
     * existing descendants and takes the row's id as pid. On another entry it is inserted at row.
     */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null || row < 0 || row >= rows.size() || !rows.get(row).containsProperty("pid")) {
            return insertRow(entryKey, row, null);
        }
        Object parentId = rows.get(row).get("id");
        java.util.Set<Object> subtree = new java.util.HashSet<>();
        subtree.add(parentId);
        int at = row + 1;
        while (at < rows.size() && subtree.contains(rows.get(at).get("pid"))) {
            subtree.add(rows.get(at).get("id"));
            at++;
        }
        return insertRow(entryKey, at, null, parentId);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
            || (id instanceof String && ((String) id).trim().isEmpty());
    }

    /** Keeps seq 1-based in row order and, on a tree entry, isGroupNode true on rows with children. */
    private static void renumber(DynamicObjectCollection rows) {
        java.util.Set<Object> parents = new java.util.HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
            if (rows.get(i).containsProperty("pid")) {
                parents.add(rows.get(i).get("pid"));
            }
        }
        for (DynamicObject row : rows) {
            if (row.containsProperty("isGroupNode")) {
                row.set("isGroupNode", parents.contains(row.get("id")));
            }
        }
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        int[] rows = new int[Math.max(count, 0)];
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        DynamicObject parent = coll == null || row < 0 || row >= coll.size() ? null : coll.get(row);
        int at = row;
        for (int i = 0; i < rows.length; i++) {
            if (parent != null && parent.containsProperty("pid")) {
                // On a tree entry each new row is the next child of row.
                rows[i] = insertEntryRow(entryKey, coll.indexOf(parent));
            } else {
                rows[i] = insertRow(entryKey, at, null);
                at = rows[i] + 1;
            }
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[Math.max(count, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = insertRow(entryKey, -1, null);
        }
        return rows;
    }

    /** Appends one row per row of the setter, holding its values (no propertyChanged). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int count = setter == null ? 0 : setter.getCount();
        int[] rows = batchCreateNewEntryRow(entryKey, count);
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        for (int i = 0; i < count; i++) {
            DynamicObject row = coll.get(rows[i]);
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(field, i));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        if (coll == null || rows == null) {
            return;
        }
        int[] sorted = Arrays.copyOf(rows, rows.length);
        Arrays.sort(sorted);
        Integer current = currentRows.get(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int r = sorted[i];
            if (r >= 0 && r < coll.size() && (i == sorted.length - 1 || sorted[i + 1] != r)) {
                coll.remove(r);
                dataChanged = true;
                if (current != null && current > r) {
                    current = current - 1;
                }
            }
        }
        if (current != null) {
            currentRows.put(entryKey, Math.min(current, coll.size() - 1));
        }
        renumber(coll);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        if (coll != null && !coll.isEmpty()) {
            coll.clear();
            dataChanged = true;
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        if (coll == null || rows == null) {
            return;
        }
        int[] sorted = Arrays.copyOf(rows, rows.length);
        Arrays.sort(sorted);
        int limit = 0;
        for (int r : sorted) {
            if (r > limit && r < coll.size()) {
                DynamicObject moved = coll.remove(r);
                coll.add(r - 1, moved);
                limit = r;
                dataChanged = true;
            } else {
                limit = r + 1;
            }
        }
        renumber(coll);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        if (coll == null || rows == null) {
            return;
        }
        int[] sorted = Arrays.copyOf(rows, rows.length);
        Arrays.sort(sorted);
        int limit = coll.size() - 1;
        for (int i = sorted.length - 1; i >= 0; i--) {
            int r = sorted[i];
            if (r >= 0 && r < limit) {
                DynamicObject moved = coll.remove(r);
                coll.add(r + 1, moved);
                limit = r;
                dataChanged = true;
            } else {
                limit = r - 1;
            }
        }
        renumber(coll);
    }

    // ---- state ----

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    /**
     * The body is empty in this stub, so passing a changed collection does nothing; the platform's
     * model re-reads the entry rows into its cache here.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        // The rows are the model's own collection: nothing is cached apart from them.
    }

    /**
     * The body is empty in this stub, so the call does nothing; the platform's model refreshes its
     * cached data here after the data entity is changed directly.
     */
    @Override
    public void updateCache() {
        // The data entity is the only copy of the data: nothing to refresh.
    }

    /**
     * The services map is never filled in this stub, so every type gives null, including the time
     * and user services the platform's model supplies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // TODO behaviour: time and user services for filters
        return (T) services.get(type);
    }
}
