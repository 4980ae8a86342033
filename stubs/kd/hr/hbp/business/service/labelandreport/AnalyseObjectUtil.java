/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.labelandreport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * Analysis of entity fields for complex objects (labels and reports).
 * <p>
 * A field alias is a dotted path: an optional entity alias of a joined entity first (for example
 * "hrpi_personδ1"), then optionally the entry (and subentry) name, then the field, then - through
 * base-data fields - fields of the referenced entity ("org.id", "org.name").
 */
public class AnalyseObjectUtil {

    /**
     * The path of the property in its entity: the entity alias (for a joined entity), the entry
     * (and subentry) holding it, then its name, joined by ".".
     */
    public static String getFiledPath(String entityAlias, boolean isMainEntity, IDataEntityProperty property) {
        StringBuilder path = new StringBuilder();
        if (!isMainEntity) {
            path.append(entityAlias).append('.');
        }
        IDataEntityType parent = property.getParent();
        if (parent instanceof EntityType && !(parent instanceof MainEntityType) && parent.getName() != null) {
            if (parent instanceof SubEntryType && parent.getParent() != null) {
                path.append(parent.getParent().getName()).append('.');
            }
            path.append(parent.getName()).append('.');
        }
        path.append(property.getName());
        return path.toString();
    }

    /** The value type key (DataTypeEnum) of the property; a base-data property gives its id's type. */
    public static String getFieldValueType(IDataEntityProperty property) {
        return QueryEntityUtil.tranPropType(property).getDataTypeKey();
    }

    /**
     * The complex type of the property: for base data the type of its base entity (remembered in
     * baseDataMap by base entity number), else NORMAL.
     */
    public static String getFieldComplexType(IDataEntityProperty property, Map<String, String> baseDataMap) {
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            if (baseDataMap == null) {
                return getBaseDataType(baseEntityId);
            }
            String type = baseDataMap.get(baseEntityId);
            if (type == null) {
                type = getBaseDataType(baseEntityId);
                baseDataMap.put(baseEntityId, type);
            }
            return type;
        }
        return FieldComplexType.NORMAL.getValue();
    }

    /** The complex type without looking at the base entity: BASE_DATA for base data, else NORMAL. */
    public static String getFieldComplexTypeForNormal(IDataEntityProperty property) {
        return property instanceof BasedataProp ? FieldComplexType.BASE_DATA.getValue()
                : FieldComplexType.NORMAL.getValue();
    }

    /** The complex type of a field referencing the base entity. */
    public static String getBaseDataType(String baseDataNum) {
        return FieldComplexType.BASE_DATA.getValue();
    }

    public static boolean isBaseDataType(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType);
    }

    /** A LocaleString holding the same texts; null stays null. */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        if (value == null) {
            return null;
        }
        LocaleString localeString = new LocaleString();
        localeString.putAll(value);
        return localeString;
    }

    /** The property the alias ends on, or null when the path does not resolve. */
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNum, String fieldAlias,
                                                                 MainEntityTypeUtil util) {
        Object[] resolved = resolve(entityNum, fieldAlias, util);
        return resolved == null ? null : (IDataEntityProperty) resolved[0];
    }

    /** The base entity of the last base-data field on the alias path ("org.id" gives org's base entity), or null. */
    public static String parseFieldAliasGetBaseDataNum(String entityNum, String fieldAlias, MainEntityTypeUtil util) {
        Object[] resolved = resolve(entityNum, fieldAlias, util);
        if (resolved == null) {
            return null;
        }
        if (resolved[1] != null) {
            return ((BasedataProp) resolved[1]).getBaseEntityId();
        }
        return resolved[0] instanceof BasedataProp ? ((BasedataProp) resolved[0]).getBaseEntityId() : null;
    }

    /**
     * "baseDataNum": the base entity as in parseFieldAliasGetBaseDataNum; "pkType": "long" when its
     * primary key is a long, else "string".
     */
    public static Map<String, String> parseFieldAliasGetBaseDataNumAndPkType(String entityNum, String fieldAlias,
                                                                             MainEntityTypeUtil util) {
        Map<String, String> result = new HashMap<>(4);
        String baseDataNum = parseFieldAliasGetBaseDataNum(entityNum, fieldAlias, util);
        result.put("baseDataNum", baseDataNum);
        String pkType = "string";
        if (baseDataNum != null) {
            MainEntityType baseType = util.getMainEntityType(baseDataNum);
            if (baseType != null && baseType.getPrimaryKey() != null) {
                Class<?> type = baseType.getPrimaryKey().getPropertyType();
                if (type == Long.class || type == long.class) {
                    pkType = "long";
                }
            }
        }
        result.put("pkType", pkType);
        return result;
    }

    /**
     * The control type of the field: BASE_DATA for base data (or an "x.id" of base data), COMBO,
     * DATE, CHECKBOX, NUMBER by property kind, else TEXT.
     */
    public static String getFieldControlType(MainEntityType mainEntityType, Map<String, EntityMetadata> entityMetadataMap,
                                             Map<String, String> metadataNumberToIdMap, String fieldAlias,
                                             String complexType, MainEntityTypeUtil util) {
        if (isBaseDataType(complexType) && fieldAlias != null && fieldAlias.endsWith(".id")) {
            return FieldControlType.BASE_DATA.getValue();
        }
        String entityNum = mainEntityType == null ? null : mainEntityType.getName();
        Object[] resolved = entityNum == null ? null : resolve(entityNum, fieldAlias, util);
        Object property = resolved == null ? null : resolved[0];
        if (property instanceof BasedataProp) {
            return FieldControlType.BASE_DATA.getValue();
        }
        if (property instanceof ComboProp) {
            return FieldControlType.COMBO.getValue();
        }
        if (property instanceof DateProp || property instanceof DateTimeProp) {
            return FieldControlType.DATE.getValue();
        }
        if (property instanceof BooleanProp) {
            return FieldControlType.CHECKBOX.getValue();
        }
        if (property instanceof IntegerProp || property instanceof DecimalProp || property instanceof LongProp) {
            return FieldControlType.NUMBER.getValue();
        }
        return FieldControlType.TEXT.getValue();
    }

    /**
     * The end of an alias path as {property, base-data field it was reached through (or null)}, or
     * null when the path does not resolve.
     */
    private static Object[] resolve(String entityNum, String fieldAlias, MainEntityTypeUtil util) {
        if (entityNum == null || fieldAlias == null || fieldAlias.isEmpty()) {
            return null;
        }
        MainEntityTypeUtil typeUtil = util == null ? new MainEntityTypeUtil() : util;
        MainEntityType type = typeUtil.getMainEntityType(entityNum);
        if (type == null) {
            return null;
        }
        String[] segments = fieldAlias.split("\\.");
        IDataEntityProperty last = null;
        BasedataProp baseDataProp = null;
        int i = 0;
        // An entity alias or entry name in front of the field: not a field of the entity.
        while (i < segments.length - 1 && type.getAllFields().get(segments[i]) == null) {
            i++;
        }
        Map<String, IDataEntityProperty> fields = type.getAllFields();
        for (; i < segments.length; i++) {
            IDataEntityProperty property = fields.get(segments[i]);
            if (property == null && i == segments.length - 1 && baseDataProp != null
                    && "id".equals(segments[i])) {
                MainEntityType baseType = typeUtil.getMainEntityType(baseDataProp.getBaseEntityId());
                property = baseType == null ? null : baseType.getPrimaryKey();
            }
            if (property == null) {
                return null;
            }
            last = property;
            if (property instanceof BasedataProp && i < segments.length - 1) {
                baseDataProp = (BasedataProp) property;
                MainEntityType baseType = typeUtil.getMainEntityType(((BasedataProp) property).getBaseEntityId());
                if (baseType == null) {
                    return null;
                }
                fields = baseType.getAllFields();
            }
        }
        return new Object[]{last, baseDataProp};
    }
}
