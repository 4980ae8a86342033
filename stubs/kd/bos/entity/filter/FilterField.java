/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;

/**
 * A field the filter can compare on. For a dotted key such as "org.number", srcFieldProp is the entity's own
 * field ("org"), fieldProp the property compared ("number" of the base data), and latestParent the last
 * base-data property on the path ("org"). Holds the compare types the field offers.
 */
public class FilterField {

    private final MainEntityType mainType;
    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty fieldProp;
    private final IDataEntityProperty latestParent;
    private final String fieldName;
    private final List<CompareType> compareTypes = new ArrayList<>();
    private final List<CompareType> customCompareTypes = new ArrayList<>();
    private String defaultCompareTypeId;

    /**
     * @param fieldProp    the property compared; null means srcFieldProp
     * @param latestParent the last base-data property on the path, or null
     * @param fieldName    the full key; null means the name of fieldProp
     */
    public FilterField(MainEntityType mainType, IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp,
            IDataEntityProperty latestParent, String fieldName) {
        this.mainType = mainType;
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = fieldProp != null ? fieldProp : srcFieldProp;
        this.latestParent = latestParent;
        this.fieldName = fieldName != null ? fieldName : (this.fieldProp == null ? null : this.fieldProp.getName());
        this.compareTypes.addAll(FilterMetadata.get().getCompareTypes(groupOf(this.fieldProp, latestParent)));
    }

    /**
     * The filter field of key {@code fieldName} of the entity ("field" or "basedataField.property..."), or
     * null when the entity has no such field.
     */
    public static FilterField create(MainEntityType mainType, String fieldName) {
        if (mainType == null || fieldName == null || fieldName.trim().isEmpty()) {
            return null;
        }
        String[] parts = fieldName.split("\\.");
        IDataEntityProperty src = mainType.getAllFields().get(parts[0]);
        if (src == null) {
            return null;
        }
        IDataEntityProperty current = src;
        IDataEntityProperty latestParent = null;
        for (int i = 1; i < parts.length; i++) {
            if (!(current instanceof BasedataProp)) {
                return null;
            }
            latestParent = current;
            current = ((BasedataProp) current).getComplexType().getProperties().get(parts[i]);
            if (current == null) {
                return null;
            }
        }
        return new FilterField(mainType, src, current, latestParent, fieldName);
    }

    private static String groupOf(IDataEntityProperty prop, IDataEntityProperty latestParent) {
        if (prop instanceof PKFieldProp || prop instanceof BasedataProp) {
            return "2";
        }
        if (prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp
                || prop instanceof DateProp || prop instanceof DateTimeProp) {
            return "1";
        }
        return "0";
    }

    /**
     * The same field compared on its id: "org.number" becomes "org.id" and a base-data field "org" becomes
     * "org.id". Other fields are returned unchanged.
     */
    public FilterField convertToId() {
        IDataEntityProperty baseProp = latestParent;
        String prefix = null;
        if (baseProp != null && fieldName != null && fieldName.lastIndexOf('.') > 0) {
            prefix = fieldName.substring(0, fieldName.lastIndexOf('.'));
        } else if (fieldProp instanceof BasedataProp) {
            baseProp = fieldProp;
            prefix = fieldName;
        }
        if (baseProp == null || prefix == null) {
            return this;
        }
        IDataEntityProperty idProp = ((BasedataProp) baseProp).getComplexType().getProperties().get("id");
        if (idProp == null) {
            return this;
        }
        return new FilterField(mainType, srcFieldProp, idProp, baseProp, prefix + ".id");
    }

    /** The compare type of this id among the field's types, or null. */
    public CompareType getCompareType(String id) {
        if (id == null) {
            return null;
        }
        for (CompareType compareType : compareTypes) {
            if (id.equals(compareType.getId())) {
                return compareType;
            }
        }
        return null;
    }

    /** The compare types of the field (a live list). */
    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    public List<CompareType> getCustomCompareTypes() {
        return customCompareTypes;
    }

    /** The default compare type id: the one set, else the first compare type's id. */
    public String getDefaultCompareTypeId() {
        if (defaultCompareTypeId != null) {
            return defaultCompareTypeId;
        }
        return compareTypes.isEmpty() ? null : compareTypes.get(0).getId();
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getLatestParent() {
        return latestParent;
    }

    /** Name of the entity's own field the key starts with. */
    public String getSrcFieldKey() {
        return srcFieldProp == null ? null : srcFieldProp.getName();
    }

    /** The full key, e.g. "org.number". */
    public String getFieldName() {
        return fieldName;
    }
}
