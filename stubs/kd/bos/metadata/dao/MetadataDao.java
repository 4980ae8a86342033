/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Reads design metadata by id, and ids by page number. The stand-in keeps an in-memory registry
 * (filled by register(...), later by a classpath loader, or by tests). A form and the entity of the
 * same page number normally share one id, so an id obtained for the form also reads the entity.
 */
public class MetadataDao {

    private static final Map<String, FormMetadata> FORMS_BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, EntityMetadata> ENTITIES_BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, String> FORM_ID_BY_NUMBER = new ConcurrentHashMap<>();
    private static final Map<String, String> ENTITY_ID_BY_NUMBER = new ConcurrentHashMap<>();

    /** Registers (or replaces) a form's metadata under its id and number (key). An empty id takes the number. */
    public static void register(FormMetadata formMetadata) {
        if (formMetadata == null) {
            return;
        }
        if (isBlank(formMetadata.getId())) {
            formMetadata.setId(formMetadata.getKey());
        }
        if (isBlank(formMetadata.getId())) {
            throw new IllegalArgumentException("form metadata needs an id or a key");
        }
        FORMS_BY_ID.put(formMetadata.getId(), formMetadata);
        if (!isBlank(formMetadata.getKey())) {
            FORM_ID_BY_NUMBER.put(formMetadata.getKey(), formMetadata.getId());
        }
    }

    /** Registers (or replaces) an entity's metadata under its id and number (key). An empty id takes the number. */
    public static void register(EntityMetadata entityMetadata) {
        if (entityMetadata == null) {
            return;
        }
        if (isBlank(entityMetadata.getId())) {
            entityMetadata.setId(entityMetadata.getKey());
        }
        if (isBlank(entityMetadata.getId())) {
            throw new IllegalArgumentException("entity metadata needs an id or a key");
        }
        ENTITIES_BY_ID.put(entityMetadata.getId(), entityMetadata);
        if (!isBlank(entityMetadata.getKey())) {
            ENTITY_ID_BY_NUMBER.put(entityMetadata.getKey(), entityMetadata.getId());
        }
    }

    /**
     * The metadata id of a page number, or null when nothing of that number is known. A number
     * known only in the other category gives that category's id (form and entity share ids).
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null) {
            return null;
        }
        // TODO behaviour: load the definition of an unknown number from the classpath (JSON loader).
        String id = category == MetaCategory.Form ? FORM_ID_BY_NUMBER.get(number) : ENTITY_ID_BY_NUMBER.get(number);
        if (id == null) {
            id = category == MetaCategory.Form ? ENTITY_ID_BY_NUMBER.get(number) : FORM_ID_BY_NUMBER.get(number);
        }
        return id;
    }

    /**
     * Reads the design metadata of an id: a FormMetadata for MetaCategory.Form, an EntityMetadata
     * for MetaCategory.Entity; null when there is none (a null id gives null). An entity read with
     * a form id gives the form's entity; a page number is accepted in place of an id.
     */
    public static Object readMeta(String id, MetaCategory category) {
        if (id == null || category == null) {
            return null;
        }
        if (category == MetaCategory.Form) {
            FormMetadata form = FORMS_BY_ID.get(id);
            if (form == null) {
                String byNumber = FORM_ID_BY_NUMBER.get(id);
                form = byNumber == null ? null : FORMS_BY_ID.get(byNumber);
            }
            return form;
        }
        EntityMetadata entity = ENTITIES_BY_ID.get(id);
        if (entity == null) {
            String byNumber = ENTITY_ID_BY_NUMBER.get(id);
            entity = byNumber == null ? null : ENTITIES_BY_ID.get(byNumber);
        }
        if (entity == null) {
            FormMetadata form = FORMS_BY_ID.get(id);
            if (form != null && form.getEntityId() != null && !id.equals(form.getEntityId())) {
                entity = ENTITIES_BY_ID.get(form.getEntityId());
            }
        }
        return entity;
    }

    /**
     * Reads the runtime metadata of an id (the design metadata merged with its extensions). The
     * stand-in has no extensions, so it is the same object readMeta gives.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
