/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.businessfield;

import java.sql.Types;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * A multi-select base-data field of the designer: it refers to several rows of the base entity
 * baseEntityId.
 */
public class MulBasedataField extends Field<kd.bos.entity.property.MulBasedataProp> {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * The java.sql.Types code of the stored reference ids: Types.VARCHAR (12) when the referenced
     * entity's primary key is text, otherwise Types.BIGINT (-5).
     */
    public int getFieldDBType() {
        String entityNumber = getRefEntityNumber();
        if (entityNumber != null) {
            try {
                kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
                if (type != null && type.getPrimaryKey() != null
                        && String.class.equals(type.getPrimaryKey().getPropertyType())) {
                    return Types.VARCHAR;
                }
            } catch (RuntimeException unknownEntity) {
                // An entity the metadata cache does not know keeps the default id type.
            }
        }
        return Types.BIGINT;
    }

    /** The number of the entity whose ids this field stores. */
    protected String getRefEntityNumber() {
        return baseEntityId;
    }
}
