/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data entity of a DynamicObjectType: one value per property, read and written by property
 * name.
 * <ul>
 * <li>A new object holds default values: zero/false for primitive number and boolean types,
 * BigDecimal.ZERO for decimals, an empty row collection for entries and multi-select fields,
 * an empty OrmLocaleValue for multi-language texts, null otherwise.</li>
 * <li>get("a.b") reads property b of the object referenced by property a (when the type has no
 * property named "a.b" itself); "x_id" reads the id of the object referenced by property x.</li>
 * <li>set(...) converts the value to the property type where that is plain (numbers, booleans,
 * texts to multi-language values); setting a reference property by id keeps a referenced object
 * holding only that id. A reference property's id property (refIdPropName), when registered,
 * follows the referenced object.</li>
 * <li>A name the type does not know is an error (IllegalArgumentException), as an object without
 * a type accepts any name.</li>
 * </ul>
 */
public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "HH:mm:ss"};

    private DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
        if (dynamicObjectType != null) {
            for (IDataEntityProperty p : dynamicObjectType.getProperties()) {
                values.put(p.getName(), defaultValue(p));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** The owning object (for an entry row: the object holding the entry), or null. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The value of the primary key property (by default named "id"). */
    @Override
    public Object getPkValue() {
        if (dynamicObjectType != null) {
            IDataEntityProperty pk = dynamicObjectType.getPrimaryKey();
            if (pk == null) {
                pk = dynamicObjectType.getProperties().get("id");
            }
            return pk == null ? values.get("id") : getValue(pk);
        }
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        if (dynamicObjectType == null) {
            return values.containsKey(name);
        }
        return findProperty(name) != null;
    }

    // ------------------------------------------------------------------ reading

    public Object get(String name) {
        if (name == null) {
            throw new IllegalArgumentException("property name is null");
        }
        if (dynamicObjectType == null) {
            return values.get(name);
        }
        IDataEntityProperty p = findProperty(name);
        if (p != null) {
            return getValue(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head == null) {
                return null;
            }
            throw new IllegalArgumentException("'" + name.substring(0, dot) + "' of entity '"
                + dynamicObjectType.getName() + "' is not a reference, cannot read '" + name + "'");
        }
        DynamicComplexProperty ref = refOfIdName(name);
        if (ref != null) {
            Object refObj = getValue(ref);
            return refObj instanceof DynamicObject ? ((DynamicObject) refObj).getPkValue() : refObj;
        }
        throw noProperty(name);
    }

    public String getString(int index) {
        return getString(nameAt(index));
    }

    public long getLong(int index) {
        return getLong(nameAt(index));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name), name);
    }

    public int getInt(String name) {
        return (int) toLong(get(name), name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && dynamicObjectType != null) {
            IDataEntityProperty p = findProperty(name);
            if (p instanceof DynamicProperty) {
                Object d = ((DynamicProperty) p).createDefaultValue(this);
                if (d instanceof DynamicObjectCollection) {
                    values.put(p.getName(), d);
                    return (DynamicObjectCollection) d;
                }
            }
        }
        if (v instanceof Collection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            for (Object o : (Collection<?>) v) {
                rows.add((DynamicObject) o);
            }
            return rows;
        }
        return null;
    }

    /**
     * The multi-language value of the property; a plain text becomes a value in the current
     * language.
     */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof OrmLocaleValue) {
            return (ILocaleString) v;
        }
        if (v instanceof Map) {
            @SuppressWarnings("unchecked")
            OrmLocaleValue lv = new OrmLocaleValue((Map<String, String>) v);
            if (dynamicObjectType == null) {
                values.put(name, lv);
            } else {
                IDataEntityProperty p = findProperty(name);
                if (p != null) {
                    values.put(p.getName(), lv);
                }
            }
            return lv;
        }
        return new OrmLocaleValue(String.valueOf(v));
    }

    // ------------------------------------------------------------------ writing

    public void set(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("property name is null");
        }
        if (dynamicObjectType == null) {
            values.put(name, value);
            return;
        }
        IDataEntityProperty p = findProperty(name);
        if (p != null) {
            setValue(p, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
            throw new IllegalArgumentException("'" + name.substring(0, dot) + "' of entity '"
                + dynamicObjectType.getName() + "' holds no object, cannot set '" + name + "'");
        }
        DynamicComplexProperty ref = refOfIdName(name);
        if (ref != null) {
            setValue(ref, value);
            return;
        }
        throw noProperty(name);
    }

    // ------------------------------------------------------------------ internals

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException("entity '" + dynamicObjectType.getName() + "' has no property '" + name + "'");
    }

    private String nameAt(int index) {
        if (dynamicObjectType != null) {
            return dynamicObjectType.getProperties().get(index).getName();
        }
        int i = 0;
        for (String key : values.keySet()) {
            if (i++ == index) {
                return key;
            }
        }
        throw new IndexOutOfBoundsException("no property at " + index);
    }

    private IDataEntityProperty findProperty(String name) {
        return dynamicObjectType.getProperties().get(name);
    }

    /** The reference property whose id property is called name (e.g. "entity" for "entity_id"). */
    private DynamicComplexProperty refOfIdName(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty p = findProperty(name.substring(0, name.length() - 3));
        return p instanceof DynamicComplexProperty ? (DynamicComplexProperty) p : null;
    }

    private Object defaultValue(IDataEntityProperty p) {
        return p instanceof DynamicProperty ? ((DynamicProperty) p).createDefaultValue(this) : null;
    }

    private Object getValue(IDataEntityProperty p) {
        String key = p.getName();
        if (!values.containsKey(key)) {
            values.put(key, defaultValue(p));
        }
        return values.get(key);
    }

    private void setValue(IDataEntityProperty p, Object value) {
        if (p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            Object ref = toReference(cp, value);
            values.put(p.getName(), ref);
            String idName = cp.getRefIdPropName();
            if (idName != null && dynamicObjectType != null && !idName.equals(p.getName())) {
                IDataEntityProperty idProp = findProperty(idName);
                if (idProp != null && !(idProp instanceof DynamicComplexProperty)) {
                    Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
                    values.put(idProp.getName(), convert(idProp, id));
                }
            }
            return;
        }
        Object v = convert(p, value);
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getParent() == null) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        values.put(p.getName(), v);
        if (dynamicObjectType != null) {
            // an id property written directly: the reference follows it
            for (IDataEntityProperty other : dynamicObjectType.getProperties()) {
                if (other instanceof DynamicComplexProperty
                    && p.getName().equals(((DynamicComplexProperty) other).getRefIdPropName())) {
                    Object cur = values.get(other.getName());
                    Object curId = cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
                    if (!sameId(curId, v)) {
                        values.put(other.getName(), toReference((DynamicComplexProperty) other, v));
                    }
                }
            }
        }
    }

    private static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || a.toString().equals(b.toString());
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

    /** A referenced object for a value: the object itself, or one holding only the given id. */
    private Object toReference(DynamicComplexProperty cp, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (isEmptyId(value)) {
            return null;
        }
        DynamicObjectType ct = cp.getComplexType();
        if (ct == null) {
            return value;
        }
        DynamicObject ref = new DynamicObject(ct);
        IDataEntityProperty pk = ct.getPrimaryKey();
        if (pk == null) {
            pk = ct.getProperties().get("id");
        }
        if (pk != null) {
            ref.setValue(pk, value);
        } else {
            ref.values.put("id", value);
        }
        // TODO behaviour: the store may give the full referenced object when it loads data
        return ref;
    }

    /** Converts a value to the property's value type where the conversion is plain. */
    private static Object convert(IDataEntityProperty p, Object value) {
        Class<?> t = p.getPropertyType();
        if (t == null || t == Object.class) {
            return value;
        }
        if (value == null) {
            return t.isPrimitive() ? zero(t) : null;
        }
        try {
            if (t == boolean.class || t == Boolean.class) {
                return toBoolean(value);
            }
            if (t == long.class || t == Long.class) {
                if (value instanceof Long) {
                    return value;
                }
                if (value instanceof Number || value instanceof String || value instanceof Boolean) {
                    return isBlankText(value) ? zero(t) : toLong(value, p.getName());
                }
                return value;
            }
            if (t == int.class || t == Integer.class) {
                if (value instanceof Integer) {
                    return value;
                }
                if (value instanceof Number || value instanceof String || value instanceof Boolean) {
                    return isBlankText(value) ? zero(t) : (int) toLong(value, p.getName());
                }
                return value;
            }
            if (t == BigDecimal.class) {
                if (value instanceof BigDecimal) {
                    return value;
                }
                if (value instanceof Number) {
                    return new BigDecimal(value.toString());
                }
                if (value instanceof String) {
                    String s = ((String) value).trim();
                    return s.isEmpty() ? null : new BigDecimal(s);
                }
                return value;
            }
            if (t != String.class && t.isAssignableFrom(OrmLocaleValue.class)) {
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                if (value instanceof Map) {
                    OrmLocaleValue lv = new OrmLocaleValue();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        lv.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                    return lv;
                }
                if (value instanceof String) {
                    return new OrmLocaleValue((String) value);
                }
                return value;
            }
            if (t == Date.class && !(value instanceof Date)) {
                Date d = toDate(value);
                return d == null ? value : d;
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    private static boolean isBlankText(Object v) {
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    private static Object zero(Class<?> t) {
        if (t == boolean.class || t == Boolean.class) {
            return Boolean.FALSE;
        } else if (t == long.class || t == Long.class) {
            return 0L;
        } else if (t == int.class || t == Integer.class) {
            return 0;
        } else if (t == short.class) {
            return (short) 0;
        } else if (t == double.class) {
            return 0d;
        } else if (t == float.class) {
            return 0f;
        }
        return null;
    }

    private static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0d;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static long toLong(Object v, String name) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue(), name);
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(s).longValue();
            } catch (NumberFormatException e2) {
                throw new IllegalStateException("value of '" + name + "' is not a number: " + s);
            }
        }
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(dynamicObjectType == null ? "DynamicObject" : dynamicObjectType.getName()).append(values);
        return sb.toString();
    }
}
