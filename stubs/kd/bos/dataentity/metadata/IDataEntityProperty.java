/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A property (field) of a data entity type.
 */
public interface IDataEntityProperty {

    /** The property's key, e.g. "number". */
    String getName();

    /** The column name in the entity's table, e.g. "fnumber". */
    String getAlias();

    LocaleString getDisplayName();

    /** The entity type that owns the property. */
    IDataEntityType getParent();

    /** The Java type of the property's value (e.g. String.class, long.class). */
    Class<?> getPropertyType();

    /** Reads the property's value from a data entity (a DynamicObject). */
    Object getValue(Object dataEntity);
}
