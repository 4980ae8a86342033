/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.OrmStore;

/**
 * The entity types by entity number (e.g. "hies_diaetplconf").
 * <p>
 * A type is read on first use from the classpath file {@code metadata/<number>.entity.json}:
 * <pre>
 * {"number": "...", "name": "...", "type": "bill|basedata|dynamic|query", "table": "t_...", "appId": "...",
 *  "pkType": "string" (optional, a text primary key), "mainEntity": "..." (query entities),
 *  "joinEntities": ["..."] (query entities: the numbers of the entities joined to the main entity),
 *  "selectFields": ["field", "entry.field", "joined.field"] (query entities: the selected fields' aliases,
 *                  a joined entity's field prefixed with that entity's number),
 *  "fields": [ {"key": "...", "type": "TextProp", "column": "f...", "name": "...", "mustInput": true,
 *               "baseEntity": "..." (BasedataProp, MulBasedataProp), "table": "..." (MulBasedataProp, EntryProp),
 *               "items": [{"value": "A", "name": "..."}] (ComboProp), "fields": [...] (EntryProp)} ]}
 * </pre>
 * The main object has "id" (column fid); an entry row has "id" (fentryid) and "seq" (fseq) and
 * belongs to its parent through the column fid; a sub-entry row (an EntryProp inside an entry)
 * has "id" (fdetailid) and "seq" (fseq) and belongs to its entry row through fentryid.
 * A type registered with register(..) replaces the file's.
 */
public class EntityMetadataCache {

    private static final String DIR = "metadata";
    private static final String SUFFIX = ".entity.json";

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * The type of this entity number (registered, else read from the classpath); an unknown
     * number is an error.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            throw new IllegalArgumentException("entity number is null");
        }
        MainEntityType type = find(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("entity metadata not found: " + entityNumber);
        }
        return type;
    }

    /** Registers (or replaces) a type under its name; its tables are made in the store. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
        OrmStore.ensureTables(type);
    }

    /** Whether the entity is registered or has a definition on the classpath. */
    public static boolean isRegistered(String entityNumber) {
        return entityNumber != null && find(entityNumber) != null;
    }

    /**
     * The filter configured on a base data field of an entity (which base data the field may
     * choose): the definitions carry none, so always null.
     */
    public static FilterCondition getBaseDataFieldFilterMeta(String entityNumber, String fieldName) {
        return null;
    }

    /** The type known or readable for the number, or null. */
    private static MainEntityType find(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type != null) {
            return type;
        }
        synchronized (EntityMetadataCache.class) {
            type = TYPES.get(entityNumber);
            if (type == null) {
                JSONObject json = readJson(entityNumber);
                if (json == null) {
                    return null;
                }
                type = build(json);
                TYPES.put(entityNumber, type);
            }
            return type;
        }
    }

    /** The definition file of the entity as JSON, or null when there is none. */
    public static JSONObject readJson(String entityNumber) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(DIR + "/" + entityNumber + SUFFIX)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + entityNumber, e);
        }
    }

    /** The numbers of all entity definition files on the classpath, sorted. */
    public static List<String> listClasspathEntities() {
        TreeSet<String> numbers = new TreeSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try {
            Enumeration<URL> dirs = loader.getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            addNumber(numbers, f.getName());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(DIR + "/") && name.indexOf('/', DIR.length() + 1) < 0) {
                                addNumber(numbers, name.substring(DIR.length() + 1));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot list entity metadata", e);
        }
        return new ArrayList<>(numbers);
    }

    private static void addNumber(TreeSet<String> numbers, String fileName) {
        if (fileName.endsWith(SUFFIX)) {
            numbers.add(fileName.substring(0, fileName.length() - SUFFIX.length()));
        }
    }

    // ------------------------------------------------------------------ building types

    /** The type of an entity definition (the file format above). */
    public static MainEntityType build(JSONObject json) {
        String number = json.getString("number");
        String kind = json.getString("type");
        MainEntityType type;
        if ("bill".equals(kind)) {
            type = new BillEntityType(number);
        } else if ("basedata".equals(kind)) {
            type = new BasedataEntityType(number);
        } else if ("query".equals(kind)) {
            String main = json.getString("mainEntity");
            List<MainEntityType> joined = new ArrayList<>();
            JSONArray joinNumbers = json.getJSONArray("joinEntities");
            for (int i = 0; joinNumbers != null && i < joinNumbers.size(); i++) {
                joined.add(getDataEntityType(joinNumbers.getString(i)));
            }
            JSONArray selectFields = json.getJSONArray("selectFields");
            type = new QueryEntityType(number, main == null ? null : getDataEntityType(main), joined,
                selectFields == null ? new ArrayList<>() : selectFields.toJavaList(String.class));
        } else {
            type = new MainEntityType(number);
        }
        type.setAlias(json.getString("table"));
        type.setAppId(json.getString("appId"));
        type.setDisplayName(localeOf(json.get("name")));
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(json.getString("billNo"));
            ((BillEntityType) type).setBillStatus(json.getString("billStatus"));
        }
        if (type instanceof BasedataEntityType && json.containsKey("enable")) {
            ((BasedataEntityType) type).setForbidStatus(json.getString("enable"));
        }
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setAlias("fid");
        if (textKey(json)) {
            pk.setPropertyType(String.class);
        }
        type.registerSimpleProperty(pk);
        type.setPrimaryKey(pk);
        addFields(type, json.getJSONArray("fields"), 0);
        return type;
    }

    /** Adds the fields to the type; level 0 = head, 1 = entry, 2 = sub-entry. */
    private static void addFields(DynamicObjectType type, JSONArray fields, int level) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String key = f.getString("key");
            String kind = f.getString("type");
            if (key == null || "id".equals(key) || (level > 0 && "seq".equals(key))) {
                continue;
            }
            if ("EntryProp".equals(kind)) {
                EntryType entryType = level == 0 ? new EntryType(key) : new SubEntryType(key);
                entryType.setAlias(f.getString("table"));
                entryType.setDisplayName(localeOf(f.get("name")));
                PKFieldProp pk = new PKFieldProp();
                pk.setName("id");
                pk.setAlias(level == 0 ? "fentryid" : "fdetailid");
                entryType.registerSimpleProperty(pk);
                entryType.setPrimaryKey(pk);
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                entryType.registerSimpleProperty(seq);
                addFields(entryType, f.getJSONArray("fields"), level + 1);
                EntryProp entry = new EntryProp(key, entryType);
                entry.setAlias(f.getString("table"));
                entry.setDisplayName(localeOf(f.get("name")));
                type.registerCollectionProperty(entry);
                continue;
            }
            DynamicProperty p = newProperty(kind);
            p.setName(key);
            p.setAlias(f.containsKey("column") ? f.getString("column") : f.getString("table"));
            p.setDisplayName(localeOf(f.get("name")));
            boolean mustInput = f.getBooleanValue("mustInput");
            if (p instanceof FieldProp) {
                ((FieldProp) p).setMustInput(mustInput);
            }
            if (p instanceof ComboProp) {
                List<ValueMapItem> items = new ArrayList<>();
                JSONArray array = f.getJSONArray("items");
                for (int j = 0; array != null && j < array.size(); j++) {
                    JSONObject item = array.getJSONObject(j);
                    items.add(new ValueMapItem(item.getString("value"), localeOf(item.get("name"))));
                }
                ((ComboProp) p).setComboItems(items);
            }
            if (p instanceof BasedataProp) {
                BasedataProp bp = (BasedataProp) p;
                bp.setBaseEntityId(f.getString("baseEntity"));
                bp.setMustInput(mustInput);
                bp.setDisplayProp(f.getString("displayProp"));
                DynamicSimpleProperty refId = textKey(readJson(bp.getBaseEntityId())) ? new TextProp() : new LongProp(true);
                refId.setName(key + "_id");
                refId.setAlias(p.getAlias());
                refId.setDbIgnore(true); // the reference writes the column
                bp.setRefIdProp(refId);
                type.registerSimpleProperty(refId);
                type.registerComplexProperty(bp);
            } else if (p instanceof MulBasedataProp) {
                MulBasedataProp mp = (MulBasedataProp) p;
                mp.setBaseEntityId(f.getString("baseEntity"));
                mp.setMustInput(mustInput);
                type.registerCollectionProperty(mp);
            } else if (p instanceof DynamicComplexProperty) {
                type.registerComplexProperty((DynamicComplexProperty) p);
            } else if (p instanceof DynamicSimpleProperty) {
                type.registerSimpleProperty((DynamicSimpleProperty) p);
            } else {
                type.registerCollectionProperty(p);
            }
        }
    }

    /** Whether the entity definition gives its ids as texts ("pkType": "string"). */
    private static boolean textKey(JSONObject json) {
        return json != null && "string".equalsIgnoreCase(json.getString("pkType"));
    }

    /** A property of the named class (simple name in kd.bos.entity.property, or a full name). */
    private static DynamicProperty newProperty(String kind) {
        String className = kind == null ? "kd.bos.entity.property.TextProp"
            : kind.indexOf('.') > 0 ? kind : "kd.bos.entity.property." + kind;
        try {
            return (DynamicProperty) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("unknown property type " + kind, e);
        }
    }

    /** A text or a {lang: text} object as a LocaleString (null for none). */
    private static LocaleString localeOf(Object name) {
        if (name == null) {
            return null;
        }
        if (name instanceof Map) {
            LocaleString s = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) name).entrySet()) {
                s.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
            return s;
        }
        LocaleString s = new LocaleString(LocaleString.ZH_CN, String.valueOf(name));
        return s;
    }
}
