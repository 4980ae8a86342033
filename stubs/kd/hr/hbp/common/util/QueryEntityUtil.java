/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * Helpers for query entities.
 */
public class QueryEntityUtil {

    /**
     * The value type of a property, from its Java property type. A base-data property gives the
     * type of the referenced id. Unknown types give STRING.
     */
    public static DataTypeEnum tranPropType(IDataEntityProperty property) {
        if (property == null) {
            return DataTypeEnum.STRING;
        }
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            if (basedataProp.getRefIdProp() != null) {
                return tranPropType(basedataProp.getRefIdProp());
            }
            try {
                MainEntityType baseType = EntityMetadataCache.getDataEntityType(basedataProp.getBaseEntityId());
                if (baseType.getPrimaryKey() != null) {
                    return tranClass(baseType.getPrimaryKey().getPropertyType());
                }
            } catch (IllegalArgumentException unknownBaseEntity) {
                // no metadata of the base entity: ids are longs
            }
            return DataTypeEnum.LONG;
        }
        return tranClass(property.getPropertyType());
    }

    static DataTypeEnum tranClass(Class<?> type) {
        if (type == null) {
            return DataTypeEnum.STRING;
        }
        if (type == Long.class || type == long.class || type == BigInteger.class) {
            return DataTypeEnum.LONG;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class) {
            return DataTypeEnum.INTEGER;
        }
        if (type == BigDecimal.class || type == Double.class || type == double.class || type == Float.class
                || type == float.class) {
            return DataTypeEnum.BIGDECIMAL;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataTypeEnum.BOOLEAN;
        }
        if (Date.class.isAssignableFrom(type)) {
            return DataTypeEnum.DATETIME;
        }
        if (ILocaleString.class.isAssignableFrom(type)) {
            return DataTypeEnum.LOCALESTRING;
        }
        return DataTypeEnum.STRING;
    }
}
