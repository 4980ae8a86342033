/*
 * Converts imported cell text into the normalised string for an entity property, returning null
 * when the text does not fit the property's type. Combo properties map a stored value to its
 * visible display name, cached per field id for the helper's lifetime. Other types are matched
 * against an insertion-ordered table of type tests and converters built in the constructor.
 * Converters signal failure by throwing one shared exception, which formatValidate catches and
 * turns into null, so the converters are only meant to run through it.
 */
package kd.hr.hies.business;

import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.FourFunction;
import kd.hr.hies.common.util.HIESUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;

@ExcludeFromJacocoGeneratedReport
public class DataTypeHelper{
    /**
     * One instance is built up front and rethrown for every failed conversion; it carries no
     * message, and its stack trace comes from construction.
     */
    private final RuntimeException checkFailComException;
    
    /**
     * Integer-only parsing stops at the decimal point, so "12.7" becomes 12 and is returned as
     * "12".
     */
    public DecimalFormat longFormat;
    public DecimalFormat bigDecimalFormat;
    
    /**
     * Maps fieldId to a value-to-display-name map; it is filled lazily and never cleared.
     */
    private final Map<String,Map<String, LocaleString>> comboPropMap = new HashMap<>(8);
    /**
     * The linked map keeps insertion order, and formatValidate uses the first test that accepts
     * the property.
     */
    private final Map<Function<IDataEntityProperty, Boolean>,
            FourFunction<String,String,String,IDataEntityProperty,String>> instanceofMap =
            Maps.newLinkedHashMapWithExpectedSize(16);
    
    public DataTypeHelper() {
        checkFailComException = new RuntimeException();
    
        longFormat = new DecimalFormat();
        longFormat.setParseIntegerOnly(true);
    
        bigDecimalFormat = new DecimalFormat();
        bigDecimalFormat.setParseBigDecimal(true);
        
        
        // Text that HIESUtil.getBoolMap accepts gives the localized "是" (yes), text that
        // getBooleanOfFalse accepts gives "否" (no), and anything else fails.
        instanceofMap.put(prop -> prop instanceof BooleanProp, (fieldId,value,dataFormat,prop) -> {
            if(HIESUtil.getBoolMap(String.valueOf(value))){
                return ResManager.loadKDString("是", HiesCommonRes.DataTypeHelper_0.resId(),
                        "hrmp-hies-common",
                        new Object[0]);
            }else if (HIESUtil.getBooleanOfFalse(String.valueOf(value))) {
                return ResManager.loadKDString("否", HiesCommonRes.DataTypeHelper_1.resId(),
                        "hrmp-hies-common",
                        new Object[0]);
            }else{
                throw checkFailComException;
            }
        });
        
        // Commas are removed before parsing, so "1,234" yields the Long 1234 and is returned as
        // "1234".
        instanceofMap.put(prop -> prop instanceof LongProp, (fieldId,value,dataFormat,prop) -> numberToStr(parse(value,longFormat)));
        
        instanceofMap.put(prop -> prop instanceof BigIntProp, (fieldId,value,dataFormat,prop) -> numberToStr(parse(value,longFormat)));
        
        instanceofMap.put(prop -> prop instanceof IntegerProp, (fieldId,value,dataFormat,prop) -> numberToStr(parse(value,longFormat)));
        
        // Parsing to BigDecimal keeps the decimal places, so "3.14" stays "3.14".
        instanceofMap.put(prop -> prop instanceof DecimalProp, (fieldId,value,dataFormat,prop) -> numberToStr(parse(value,bigDecimalFormat)));
        
        instanceofMap.put(prop -> prop instanceof DateTimeProp, (fieldId,value,dataFormat,prop) -> {
            try {
                // Non-lenient parsing rejects out-of-range fields such as month 13; the parsed
                // value then goes to HRDateTimeUtils.format with the same pattern.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataFormat);
                simpleDateFormat.setLenient(false);
                return HRDateTimeUtils.format(simpleDateFormat.parse(value), dataFormat);
            } catch (ParseException parseException) {
                throw checkFailComException;
            }
        });
        
        instanceofMap.put(prop -> prop instanceof TimeProp, (fieldId,value,dataFormat,prop) -> {
            try {
                // With no mask, the default pattern is used and parsing stays lenient;
                // LocalTime.toString drops zero seconds, so "08:30:00" comes back as "08:30".
                dataFormat = StringUtils.isBlank(dataFormat) ? "HH:mm:ss": dataFormat;
                return String.valueOf(new SimpleDateFormat(dataFormat)
                        .parse(value)
                        .toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalTime());
            } catch (ParseException parseException) {
                throw checkFailComException;
            }
        });
    }
    
    /**
     * Accepts only text that NumberUtils deems a number once commas are stripped; any parse error
     * becomes the shared failure.
     */
    private Number parse(String val,DecimalFormat decimalFormat) {
        // 只是为了把他变成数字，将带“,”数字先变为不带“,”的数字。
        // 并且保留导入时，比如金额、数字等带逗号
        val = val.replace(",","");
        if(!NumberUtils.isCreatable(val)) {
            throw checkFailComException;
        }
        try {
            return decimalFormat.parse(val);
        } catch (Exception ex) {
            throw checkFailComException;
        }
    }
    
    /**
     * Returns null for blank input or a failed conversion. Returns the original text when the
     * property is null, when a combo has no usable mapping, or when no type test matches.
     */
    public String formatValidate(String fieldId, String originalVal,
                                        IDataEntityProperty property, Map<String, String> marksMap) {
        if (StringUtils.isBlank(originalVal)) {
            return null;
        }
        if(ObjectUtils.isEmpty(property)) {
            return originalVal;
        }
        if(property instanceof ComboProp) {
            try {
                Map<String, LocaleString> comboItemMap = comboPropMap.get(fieldId);
                // An empty map is not cached, so a combo with no visible items is rebuilt on every
                // call.
                if(MapUtils.isEmpty(comboItemMap)) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    if(CollectionUtils.isNotEmpty(comboItems)) {
                        // 过滤不可见的枚举值
                        comboItems.removeIf(next -> !next.isItemVisible());
                        if(CollectionUtils.isNotEmpty(comboItems)) {
                            comboItemMap = comboItems.stream().collect(
                                Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
                            comboPropMap.put(fieldId, comboItemMap);
                        }
                    }
                }
                // An unknown value makes get return null, and the exception that follows is caught
                // below, so the original text is kept.
                return MapUtils.isNotEmpty(comboItemMap) ? comboItemMap.get(originalVal).getLocaleValue() : originalVal;
            } catch (Exception e) {
                return originalVal;
            }
        }
        for (Map.Entry<Function<IDataEntityProperty, Boolean>,
                FourFunction<String,String,String,IDataEntityProperty,String>> entry : instanceofMap.entrySet()) {
            if (entry.getKey().apply(property)) {
                try {
                    // Masks are keyed by property name, while the combo cache is keyed by fieldId;
                    // a null marksMap throws here, which makes the value null.
                    String mark = marksMap.get(property.getName());
                    if(StringUtils.isBlank(mark)) {
                        if(property instanceof DateProp) {
                            mark = ExcelStyleUtil.getDefaultMask("date");
                        } else if(property instanceof DateTimeProp) {
                            mark = ExcelStyleUtil.getDefaultMask("datetime");
                        } else if(property instanceof TimeProp) {
                            mark = ExcelStyleUtil.getDefaultMask("time");
                        }
                    }
                    // Any runtime exception from the mask lookup or the converter, including the
                    // shared failure, makes the result null.
                    return entry.getValue().apply(fieldId, originalVal, mark, property);
                } catch (RuntimeException runtimeException) {
                    return null;
                }
            }
        }
        return originalVal;
    }
    
    /**
     * isEmpty is true only for null here, so a null number yields null rather than "null".
     */
    private static String numberToStr(Number val) {
        if(ObjectUtils.isEmpty(val)) {
            return null;
        }
        return val.toString();
    }
    
}
