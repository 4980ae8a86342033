/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's object store: business objects of an entity type to and from the tables of the
 * embedded H2 database (kd.bos.db.DB), by the table and column names of the metadata.
 * <ul>
 * <li>Head table: the primary key column (fid) and one column per field.</li>
 * <li>Entry table: fentryid, fid (the head's id), fseq and the entry's fields; a sub-entry table:
 * fdetailid, fentryid (the entry row's id), fseq and its fields.</li>
 * <li>Multi-select base data table: fpkid, fid (the owner's id), fbasedataid.</li>
 * <li>Values: boolean '1'/'0'; an empty text ' '; a base data field the referenced id (as text, ' '
 * when empty); a multi-language text as JSON {"zh_CN": "..."}.</li>
 * </ul>
 * Loading reads the whole rows of the entity (with entries, multi-select rows and referenced base
 * data objects, two levels deep) and filters them with QFilter in memory.
 */
public final class OrmStore {

    private static final int REF_DEPTH = 2;

    private static final Set<String> MADE = ConcurrentHashMap.newKeySet();

    private OrmStore() {
    }

    // ------------------------------------------------------------------ tables

    /** Forgets which tables were made (after the database was emptied). */
    public static void forgetTables() {
        MADE.clear();
    }

    /** Makes the tables of every entity definition on the classpath. */
    public static void createClasspathTables() {
        for (String number : EntityMetadataCache.listClasspathEntities()) {
            ensureTables(EntityMetadataCache.getDataEntityType(number));
        }
    }

    /** Makes the tables of the entity (head, entries, multi-select base data) that are missing. */
    public static synchronized void ensureTables(MainEntityType type) {
        if (type == null || type.getAlias() == null || type.getAlias().trim().isEmpty()) {
            return;
        }
        if (MADE.add(type.getName() + "@" + System.identityHashCode(type))) {
            makeTable(type, null, null);
        }
    }

    private static void makeTable(DynamicObjectType type, String parentColumn, String parentColumnType) {
        String table = type.getAlias();
        IDataEntityProperty pk = type.getPrimaryKey();
        String pkColumn = pk == null ? "fid" : pk.getAlias();
        String pkType = pk != null && pk.getPropertyType() == String.class ? "VARCHAR(100)" : "BIGINT";
        sql("CREATE TABLE IF NOT EXISTS " + table + " (" + pkColumn + " " + pkType + " PRIMARY KEY)");
        if (parentColumn != null) {
            sql("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + parentColumn + " " + parentColumnType);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item != null && item.getAlias() != null) {
                    makeTable(item, item instanceof SubEntryType ? "fentryid" : "fid", pkType);
                }
            } else if (p instanceof MulBasedataProp) {
                String mt = p.getAlias();
                if (mt != null) {
                    sql("CREATE TABLE IF NOT EXISTS " + mt + " (fpkid BIGINT PRIMARY KEY, fid " + pkType
                        + ", fbasedataid VARCHAR(100) DEFAULT ' ')");
                }
            } else if (isColumn(type, p)) {
                sql("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + columnType(p));
            }
        }
    }

    private static boolean isColumn(DynamicObjectType type, IDataEntityProperty p) {
        if (p == type.getPrimaryKey() || p.getAlias() == null || p.getAlias().trim().isEmpty()) {
            return false;
        }
        if (p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
            return false;
        }
        return !(p instanceof EntryProp) && !(p instanceof MulBasedataProp)
            && !(p.getPropertyType() != null && Collection.class.isAssignableFrom(p.getPropertyType()));
    }

    private static String columnType(IDataEntityProperty p) {
        Class<?> t = p.getPropertyType();
        if (p instanceof DynamicComplexProperty) {
            return "VARCHAR(100) DEFAULT ' '";
        }
        if (p instanceof BooleanProp || t == boolean.class || t == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (t == long.class || t == Long.class) {
            return "BIGINT DEFAULT 0";
        }
        if (t == int.class || t == Integer.class) {
            return "INT DEFAULT 0";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(30,10)";
        }
        if (t == Date.class) {
            return "TIMESTAMP";
        }
        if (p instanceof LargeTextProp) {
            return "CLOB DEFAULT ' '";
        }
        return "VARCHAR DEFAULT ' '";
    }

    private static void sql(String sql) {
        try (Statement st = DB.getConnection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ loading

    /** The objects of the entity matching all filters (null filters are ignored), in id order. */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        if (type.getAlias() == null) {
            return result;
        }
        ensureTables(type);
        for (DynamicObject o : loadRows(type, null, null, new HashMap<String, DynamicObject>(), 0)) {
            if (QFilter.testAll(filters, o)) {
                result.add(o);
            }
        }
        return result;
    }

    /** The object with this primary key, or null. */
    public static DynamicObject loadSingle(MainEntityType type, Object pk) {
        if (pk == null || type.getAlias() == null) {
            return null;
        }
        ensureTables(type);
        IDataEntityProperty key = type.getPrimaryKey();
        List<DynamicObject> rows = loadRows(type, key.getAlias(), toKey(key, pk), new HashMap<String, DynamicObject>(), 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static synchronized List<DynamicObject> loadRows(DynamicObjectType type, String whereColumn, Object whereValue,
            Map<String, DynamicObject> seen, int depth) {
        String table = type.getAlias();
        IDataEntityProperty pk = type.getPrimaryKey();
        boolean entry = type.getProperties().get("seq") != null && !(type instanceof MainEntityType);
        String sql = "SELECT * FROM " + table + (whereColumn == null ? "" : " WHERE " + whereColumn + " = ?")
            + " ORDER BY " + (entry ? "fseq, " : "") + pk.getAlias();
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            if (whereColumn != null) {
                ps.setObject(1, whereValue);
            }
            List<Map<String, Object>> raw = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), DB.plain(rs.getObject(i)));
                    }
                    raw.add(row);
                }
            }
            for (Map<String, Object> row : raw) {
                result.add(toObject(type, row, seen, depth));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, Map<String, DynamicObject> seen,
            int depth) {
        DynamicObject o = new DynamicObject(type);
        IDataEntityProperty pk = type.getPrimaryKey();
        Object id = row.get(pk.getAlias().toLowerCase());
        o.set(pk.getName(), id);
        if (type instanceof MainEntityType) {
            seen.put(type.getName() + "#" + id, o);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (isColumn(type, p)) {
                Object v = row.get(p.getAlias().toLowerCase());
                if (p instanceof BasedataProp || p instanceof DynamicComplexProperty) {
                    o.set(p.getName(), reference((DynamicComplexProperty) p, v, seen, depth));
                } else {
                    o.set(p.getName(), readValue(p, v));
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                rows.clear();
                if (item != null && item.getAlias() != null) {
                    rows.addAll(loadRows(item, item instanceof SubEntryType ? "fentryid" : "fid", id, seen, depth));
                }
            } else if (p instanceof MulBasedataProp && p.getAlias() != null) {
                loadMulBasedata((MulBasedataProp) p, o, id, seen, depth);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static void loadMulBasedata(MulBasedataProp p, DynamicObject owner, Object ownerId, Map<String, DynamicObject> seen,
            int depth) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(p.getName());
        rows.clear();
        DynamicObjectType itemType = p.getItemType();
        String sql = "SELECT fpkid, fbasedataid FROM " + p.getAlias() + " WHERE fid = ? ORDER BY fpkid";
        List<Object[]> raw = new ArrayList<>();
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            ps.setObject(1, ownerId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    raw.add(new Object[]{rs.getLong(1), rs.getString(2)});
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
        DynamicComplexProperty ref = (DynamicComplexProperty) p.getRefBaseProp();
        for (Object[] r : raw) {
            DynamicObject item = new DynamicObject(itemType);
            item.set(itemType.getPrimaryKey().getName(), r[0]);
            item.set(ref.getName(), reference(ref, r[1], seen, depth));
            rows.add(item);
        }
    }

    /** The referenced object of a stored id (loaded when its entity is known), the id, or null. */
    private static Object reference(DynamicComplexProperty p, Object stored, Map<String, DynamicObject> seen, int depth) {
        String text = stored == null ? null : stored.toString().trim();
        if (text == null || text.isEmpty()) {
            return null;
        }
        DynamicObjectType ct = p.getComplexType();
        Object id = text;
        if (ct != null && ct.getPrimaryKey() != null && ct.getPrimaryKey().getPropertyType() != String.class) {
            try {
                id = Long.valueOf(text);
            } catch (NumberFormatException e) {
                return null;
            }
            if ((Long) id == 0L) {
                return null;
            }
        }
        if (!(ct instanceof MainEntityType) || ct.getAlias() == null || depth >= REF_DEPTH) {
            return id;
        }
        DynamicObject known = seen.get(ct.getName() + "#" + id);
        if (known != null) {
            return known;
        }
        ensureTables((MainEntityType) ct);
        List<DynamicObject> rows = loadRows(ct, ct.getPrimaryKey().getAlias(), id, seen, depth + 1);
        return rows.isEmpty() ? id : rows.get(0);
    }

    private static Object readValue(IDataEntityProperty p, Object v) {
        if (p instanceof MuliLangTextProp || (p.getPropertyType() != null && p.getPropertyType() != String.class
            && p.getPropertyType().isAssignableFrom(OrmLocaleValue.class))) {
            String s = v == null ? "" : v.toString().trim();
            if (s.isEmpty()) {
                return new OrmLocaleValue();
            }
            if (s.startsWith("{")) {
                Map<String, String> texts = new HashMap<>();
                for (Map.Entry<String, Object> e : JSON.parseObject(s).entrySet()) {
                    texts.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
                return new OrmLocaleValue(texts);
            }
            return new OrmLocaleValue(s);
        }
        if (v instanceof String && " ".equals(v) && p.getPropertyType() == String.class) {
            return "";
        }
        return v;
    }

    // ------------------------------------------------------------------ writing

    /**
     * Inserts new objects (giving them ids) and replaces the stored rows of existing ones. A loaded
     * object whose row has since been deleted is an update of nothing, so it writes nothing.
     */
    public static synchronized void save(DynamicObject o) {
        MainEntityType type = typeOf(o);
        ensureTables(type);
        IDataEntityProperty pk = type.getPrimaryKey();
        Object id = o.getPkValue();
        if (o.getDataEntityState().getFromDatabase() && !isEmptyId(id)
                && ids("SELECT " + pk.getAlias() + " FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?", id).isEmpty()) {
            return;
        }
        if (isEmptyId(id)) {
            long newId = ID.genLongId();
            o.set(pk.getName(), pk.getPropertyType() == String.class ? String.valueOf(newId) : newId);
            id = o.getPkValue();
        }
        writeRow(type, o, null, null);
        o.getDataEntityState().setFromDatabase(true);
    }

    /**
     * Writes the object's values over its stored row. An object made new (not loaded) writes only
     * the values it holds (those that differ from a new object's defaults) onto the stored object.
     */
    public static synchronized void update(DynamicObject o) {
        if (o.getDataEntityState().getFromDatabase()) {
            save(o);
            return;
        }
        MainEntityType type = typeOf(o);
        DynamicObject stored = isEmptyId(o.getPkValue()) ? null : loadSingle(type, o.getPkValue());
        if (stored == null) {
            save(o);
            return;
        }
        DynamicObject fresh = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof Collection && ((Collection<?>) v).isEmpty()) {
                continue;
            }
            if (v instanceof ILocaleString && ((Map<?, ?>) v).isEmpty()) {
                continue;
            }
            Object d = fresh.get(p.getName());
            if (v == null || v.equals(d) || (v instanceof BigDecimal && d instanceof BigDecimal
                && ((BigDecimal) v).compareTo((BigDecimal) d) == 0)) {
                continue;
            }
            stored.set(p.getName(), v);
        }
        save(stored);
    }

    /** Deletes the objects with these primary keys (their entries and multi-select rows too). */
    public static synchronized int delete(MainEntityType type, Object[] pks) {
        ensureTables(type);
        int count = 0;
        IDataEntityProperty pk = type.getPrimaryKey();
        for (Object raw : pks) {
            Object id = toKey(pk, raw);
            deleteChildren(type, id);
            count += exec("DELETE FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?", id);
        }
        return count;
    }

    private static void writeRow(DynamicObjectType type, DynamicObject o, String parentColumn, Object parentId) {
        IDataEntityProperty pk = type.getPrimaryKey();
        Object id = o.getPkValue();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(pk.getAlias());
        values.add(id);
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (isColumn(type, p) && !columns.contains(p.getAlias())) {
                columns.add(p.getAlias());
                values.add(writeValue(p, o.get(p.getName())));
            }
        }
        exec("DELETE FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?", id);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(type.getAlias()).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        exec(sql.toString(), values.toArray());
        deleteChildren(type, id);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                if (item == null || item.getAlias() == null || rows == null) {
                    continue;
                }
                int seq = 0;
                for (DynamicObject row : rows) {
                    seq++;
                    if (isEmptyId(row.getPkValue())) {
                        row.set(item.getPrimaryKey().getName(), ID.genLongId());
                    }
                    if (item.getProperties().get("seq") != null && row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    writeRow(item, row, item instanceof SubEntryType ? "fentryid" : "fid", id);
                }
            } else if (p instanceof MulBasedataProp && p.getAlias() != null) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                if (rows == null) {
                    continue;
                }
                DynamicComplexProperty ref = (DynamicComplexProperty) ((MulBasedataProp) p).getRefBaseProp();
                for (DynamicObject row : rows) {
                    Object rowId = row.getPkValue();
                    if (isEmptyId(rowId)) {
                        rowId = ID.genLongId();
                        row.set(row.getDynamicObjectType().getPrimaryKey().getName(), rowId);
                    }
                    exec("INSERT INTO " + p.getAlias() + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", rowId, id,
                        writeValue(ref, row.get(ref.getName())));
                }
            }
        }
    }

    /** Deletes the entry rows (and theirs) and multi-select rows owned by the row with this id. */
    private static void deleteChildren(DynamicObjectType type, Object id) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item == null || item.getAlias() == null) {
                    continue;
                }
                String parentColumn = item instanceof SubEntryType ? "fentryid" : "fid";
                String itemPk = item.getPrimaryKey().getAlias();
                for (Object childId : ids("SELECT " + itemPk + " FROM " + item.getAlias() + " WHERE " + parentColumn + " = ?", id)) {
                    deleteChildren(item, childId);
                }
                exec("DELETE FROM " + item.getAlias() + " WHERE " + parentColumn + " = ?", id);
            } else if (p instanceof MulBasedataProp && p.getAlias() != null) {
                exec("DELETE FROM " + p.getAlias() + " WHERE fid = ?", id);
            }
        }
    }

    private static List<Object> ids(String sql, Object param) {
        List<Object> ids = new ArrayList<>();
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
        return ids;
    }

    private static int exec(String sql, Object... params) {
        Connection c = DB.getConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** The column value of a property value, by the store's conventions. */
    private static Object writeValue(IDataEntityProperty p, Object v) {
        if (p instanceof DynamicComplexProperty) {
            Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            return isEmptyId(id) ? " " : id.toString();
        }
        if (v instanceof Enum) {
            v = enumValue((Enum<?>) v);
        }
        Class<?> t = p.getPropertyType();
        if (p instanceof BooleanProp || t == boolean.class || t == Boolean.class) {
            boolean b = v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            return b ? "1" : "0";
        }
        if (v instanceof ILocaleString && v instanceof Map) {
            Map<?, ?> texts = (Map<?, ?>) v;
            boolean blank = true;
            for (Object text : texts.values()) {
                blank = blank && (text == null || text.toString().trim().isEmpty());
            }
            return blank ? " " : new JSONObject(new HashMap<String, Object>(castMap(texts))).toJSONString();
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class) {
            if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
                return 0;
            }
            return v;
        }
        if (t == BigDecimal.class || t == Date.class) {
            return v;
        }
        if (v == null || "".equals(v)) {
            return " ";
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v.toString();
    }

    /** An enum as the value it carries (its getValue()), else its name. */
    private static Object enumValue(Enum<?> e) {
        try {
            return e.getClass().getMethod("getValue").invoke(e);
        } catch (ReflectiveOperationException | RuntimeException x) {
            return e.name();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    private static MainEntityType typeOf(DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        if (t instanceof MainEntityType) {
            return (MainEntityType) t;
        }
        return EntityMetadataCache.getDataEntityType(t.getName());
    }

    private static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id.toString().trim().isEmpty();
    }

    private static Object toKey(IDataEntityProperty pk, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (pk.getPropertyType() == String.class) {
            return v == null ? null : v.toString();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null ? null : Long.valueOf(v.toString().trim());
    }

    // ------------------------------------------------------------------ flat queries

    /**
     * Rows of the entity matching the filters, one column per selected field ("a.b", "a.b c",
     * "a.b as c"): a base data value as its id, a multi-language text in the current language;
     * one row per entry row when an entry's field is selected. Ordered by orderBy
     * ("f1 asc, f2 desc").
     */
    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> objects = load(type, filters);
        sort(objects, orderBy);
        List<String[]> items = parseFields(selectFields);
        String entry = selectedEntry(type, items);
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i)[1];
        }
        List<Object[]> rows = flatRows(objects, items, entry);
        return new DataSet(names, rows);
    }

    /** The first select item ({path, name}) whose head is an entry of the type, or null. */
    public static String selectedEntry(MainEntityType type, List<String[]> items) {
        for (String[] item : items) {
            String head = item[0].split("\\.")[0];
            if (type.getProperties().get(head) instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    /**
     * The plain values of the select items ({path, name}) of each object, one row per row of the
     * entry (or one row when the entry is null or empty).
     */
    public static List<Object[]> flatRows(List<DynamicObject> objects, List<String[]> items, String entry) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(o.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject er : entryRows) {
                Object[] row = new Object[items.size()];
                for (int i = 0; i < row.length; i++) {
                    String path = items.get(i)[0];
                    if (entry != null && path.equals(entry)) {
                        row[i] = er == null ? null : er.getPkValue();
                    } else if (entry != null && path.startsWith(entry + ".")) {
                        row[i] = er == null ? null : plain(read(er, path.substring(entry.length() + 1)));
                    } else {
                        row[i] = plain(read(o, path));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Each select item as {path, name}. */
    public static List<String[]> parseFields(String fields) {
        List<String[]> items = new ArrayList<>();
        if (fields == null) {
            return items;
        }
        for (String raw : fields.split(",")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] words = item.split("\\s+");
            String name = words[0];
            if (words.length >= 3 && "as".equalsIgnoreCase(words[1])) {
                name = words[2];
            } else if (words.length == 2) {
                name = words[1];
            }
            items.add(new String[]{words[0], name});
        }
        return items;
    }

    /** Sorts the objects by an order text ("f1 asc, f2 desc"); null or blank keeps the order. */
    public static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String raw : orderBy.split(",")) {
            String[] words = raw.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String path = words[0];
            Comparator<DynamicObject> one = (a, b) -> compare(plain(read(a, path)), plain(read(b, path)));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null) {
            objects.sort(comparator);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Reads a dotted path following referenced objects; a missing property gives null. */
    private static Object read(DynamicObject o, String path) {
        Object current = o;
        for (String segment : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject d = (DynamicObject) current;
            if (d.getDynamicObjectType() != null && !d.containsProperty(segment)
                && !(segment.endsWith("_id") && d.containsProperty(segment.substring(0, segment.length() - 3)))) {
                return null;
            }
            current = d.get(segment);
        }
        return current;
    }

    /** The value as an original query gives it: a reference as its id, a text in the current language. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }
}
