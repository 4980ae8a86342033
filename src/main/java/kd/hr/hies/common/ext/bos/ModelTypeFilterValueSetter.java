/*
 * Resolves filter rows against a live data model. A first value of the form
 * GetValue(key[,default]) is evaluated by reading the named field from the model, or a field of a
 * base-data field up to three dot-separated levels deep. Plain rows pass their values or base-data
 * ids straight through. Results are normalised: base-data objects become their "id", booleans
 * become '1' or '0', and a null result may fall back to the default text. Every expression reads
 * from the model given to the constructor or to setModel.
 */
package kd.hr.hies.common.ext.bos;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.filter.TypeChange;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;

/**
 * 模型对象类型的过滤条件设置实现
 * 
 */
@ExcludeFromJacocoGeneratedReport
public class ModelTypeFilterValueSetter implements IFilterValueSetter
{
    private static final String BOS_ENTITY_METADATA = "bos-entity-metadata";
    IDataModel model;

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public ModelTypeFilterValueSetter(IDataModel model) {
        this.model = model;
    }

    /**
     * 判断当前属性是否为分录属性
     *
     * @param property 属性
     * @return true 分录，false 非分录
     */
    protected boolean isEntryProperty(final IDataEntityProperty property) {
        IDataEntityType propParentType = property.getParent();
        // Only the direct parent is checked, so only a field declared directly on an entry type
        // counts.
        if (propParentType instanceof EntryType) {
            return true;
        }
        return false;
    }

    private Object getModelValue(IDataModel model, IDataEntityProperty property) {
        if (isEntryProperty(property)) {
            // Entry fields are read at the row the model reports as the entry's current row.
            int rowIndex = model.getEntryCurrentRowIndex(property.getParent().getName());
            return model.getValue(property.getName(), rowIndex);
        } else {
            return model.getValue(property.getName());
        }
    }

    private Object getBaseDataFieldValue(BasedataProp field, IDataModel model, String fieldName) {
        Object value = null;
        // The cast requires the base-data field's model value to be a DynamicObject or null. If it
        // is null, the method returns null without reading fieldName.
        DynamicObject baseDataObject = (DynamicObject) getModelValue(model, field);
        if (baseDataObject != null) {
            value = baseDataObject.get(fieldName);
        }
        return value;
    }

    @Override
    public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
        List<Object> value = new ArrayList<Object>();
        if((simpleFilterRow.getValue().size() > 0) && (simpleFilterRow.getValue().get(0).getValue().toString().indexOf("GetValue(") > -1)) {
            initFieldValue(simpleFilterRow, value);
        }else {
            for (FilterValue filterValue : simpleFilterRow.getValue()) {
                value.add(filterValue.getValue());
            }
        }
        return value;
    }


    /**
     * Unlike the default setter, the key is evaluated against the model and the result is added as
     * a String. A null result adds nothing, so the list stays empty. Example:
     * "GetValue(org.number,0)" gives the key "org.number" and the default "0". Text after a second
     * comma is ignored.
     */
    private void initFieldValue(SimpleFilterRow simpleFilterRow, List<Object> value) {
        String strKey = "";
        String defaultValue = "";
        strKey = simpleFilterRow.getValue().get(0).getValue().toString().replace("GetValue(", "");
        strKey = strKey.replace(")", "");
        //如果有","，后面的参数为默认值
        if(strKey.split(",").length >= 2) {
            defaultValue = strKey.split(",")[1];
        }
        strKey = strKey.split(",")[0];
        Object fieldValue = getFieldValue(strKey, defaultValue);
        if(fieldValue != null) {
            value.add(fieldValue.toString());
        }
    }

    @Override
    public List<Object> getBaseDataFieldIds(SimpleFilterRow simpleFilterRow) {
        List<Object> value = new ArrayList<Object>();
        if((simpleFilterRow.getValue().size() > 0) && (simpleFilterRow.getValue().get(0).getValue().toString().indexOf("GetValue(") > -1)) {
            // Expression rows are evaluated here too, so a base-data key yields the string form of
            // the referenced object's id rather than a raw base-data id.
            initFieldValue(simpleFilterRow, value);
        }else {
            for (FilterValue filterValue : simpleFilterRow.getBaseDataIds()) {
                value.add(filterValue.getValue());
            }
        }
        return value;
    }

    /**
     * The number of dot-separated segments picks the path. With one segment, a field of the model
     * is read. With two, a base-data field of the model is read, then one of its fields. With
     * three, e.g. "dept.parent.number", the base-data object of dept is read, then its "parent"
     * base-data object, then "number" from that.
     */
    private Object getFieldValue(String strKey, String defaultValue) {
        Object value = null;
        IDataEntityProperty property = null;
        String[] strKeyProperty = strKey.split("\\.");
        // Two-placeholder message built from the unknown segment and a fixed error code; it is
        // used for every missing-field exception below.
        String locationCodeMessage = ResManager.loadKDString("%1$s，错误代码: %2$s。", HiesCommonRes.ModelTypeFilterValueSetter_1.resId(), "hrmp-hies-common", new Object[0]);
        //1级
        if (strKeyProperty.length == 1) {
            property = model.getProperty(strKey);
            if (property == null) {
                String msg = String.format(locationCodeMessage, strKey, "FIELDNOTEXISTS000002");
                // A missing top-level field throws KDBizException here, while the deeper levels
                // throw KDException.
                throw new KDBizException(BosErrorCode.fieldNotExist, new Object[] {model.getDataEntityType().getName(), msg});
            }
            value = getModelValue(model, property);
        }
        //2级
        else if (strKeyProperty.length == 2) {
            //基础资料对象属性
            BasedataProp field = (BasedataProp) model.getProperty(strKeyProperty[0]);
            //判断基础资料是否存在
            if (field == null) {
                // The first segment is cast to BasedataProp before this null check, so a field
                // that exists but is not base data fails with ClassCastException instead.
                String msg = String.format(locationCodeMessage, strKeyProperty[0], "FIELDNOTEXISTS000002");
                throw new KDException(BosErrorCode.fieldNotExist, new Object[] {model.getDataEntityType().getName(), msg});
            }

            // 判断基础资料字段是否存在
            property = field.getComplexType().getProperties().get(strKeyProperty[1]);
            if (property == null) {
                String msg = String.format(locationCodeMessage, strKeyProperty[1], "FIELDNOTEXISTS000002");
                throw new KDException(BosErrorCode.fieldNotExist, new Object[] {field.getComplexType().getName(), msg});
            }
            value = getBaseDataFieldValue(field, model, strKeyProperty[1]);
        }
        //3级
        else if (strKeyProperty.length == 3) {
            //基础资料对象属性
            BasedataProp field = (BasedataProp) model.getProperty(strKeyProperty[0]);

            //判断基础资料是否存在
            if (field == null) {
                String msg = String.format(locationCodeMessage, strKeyProperty[0], "FIELDNOTEXISTS000002");
                throw new KDException(BosErrorCode.fieldNotExist, new Object[] {model.getDataEntityType().getName(), msg});
            }

            // 判断基础资料字段是否存在
            property = field.getComplexType().getProperties().get(strKeyProperty[1]);
            if (property == null) {
                String msg = String.format(locationCodeMessage, strKeyProperty[1], "FIELDNOTEXISTS000002");
                throw new KDException(BosErrorCode.fieldNotExist, new Object[] {field.getComplexType().getName(), msg});
            }
            // 判断基础资料字段是否是基础资料类型
            if (!(property instanceof BasedataProp)) {
                // The middle segment must itself be base data so that the third segment can be
                // read from it.
                String msg = String.format(locationCodeMessage, property.getClass(), "FIELDNOTEXISTS000002");
                throw new KDException(BosErrorCode.canNotCast, new Object[] {BasedataProp.class, msg});
            }

            value = getBaseDataFieldValue(field, model, strKeyProperty[1]);
            // If the middle base-data value is null, value stays null, and the default handling
            // below may still apply.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get(strKeyProperty[2]);
            }
        } else {
            // Keys with four or more segments return null, so nothing is added and no default is
            // applied.
            return null;
        }
        if (value instanceof DynamicObject) {
            // This runs for the one-level case and for any deeper result that is still a
            // DynamicObject; the result becomes its "id" value.
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Boolean) {
            if ((boolean) value) {
                // These are chars, so the caller's toString() turns them into "1" or "0".
                value = '1';
            } else {
                value = '0';
            }
        }
        //当前值为空且有默认值的话，类型强转成这个值
        if (value == null && StringUtils.isNotEmpty(defaultValue)) {
            // property is the last property checked, i.e. the middle field for three-level keys,
            // so its type decides the conversion. Types not listed here, such as boxed Long or
            // BigDecimal, leave value null at this step.
            Class<?> type = property.getPropertyType();
            if (type == String.class) {
                value = defaultValue;
            } else if (type == int.class) {
                value = TypeChange.stringToInt(defaultValue);
            } else if (type == float.class) {
                value = TypeChange.stringToFloat(defaultValue);
            } else if (type == long.class) {
                value = TypeChange.stringToLong(defaultValue);
            } else if (type == boolean.class) {
                value = TypeChange.stringToBoolean(defaultValue);
                // A boolean default is mapped to '1' or '0' in the same way as a model value.
                if ((boolean) value) {
                    value = '1';
                } else {
                    value = '0';
                }
            } else if (type == Date.class) {
                value = TypeChange.stringToDate(defaultValue);
            }
        }
        //数据库类型为-9(NVARCHAR)且值为空时，使用默认值
        int bdType = -9;
        // bdType starts at -9, so a property that is neither simple nor complex is treated as that
        // type. A complex property takes the db type of its target's primary key.
        if (property instanceof DynamicSimpleProperty) {
            bdType = ((DynamicSimpleProperty) property).getDbType();
        } else if (property instanceof DynamicComplexProperty) {
            bdType = ((DynamicComplexProperty) property).getComplexType().getPrimaryKey().getDbType();
        }
        // Last fallback: the raw default text is returned even when it is empty, so an empty
        // default makes initFieldValue add "" instead of nothing.
        if (bdType == -9 && value == null) {
            value = defaultValue;
        }
        return value;
    }
}
