/*
 * Builds and caches Apache POI cell styles for exporting entity data or templates to a streaming
 * Excel workbook. Each cell's look comes from its field type, the field control's formatting, a
 * global head or content style, or a per-field custom style. The metadata constructors scan each
 * entity's fields once to fill three tables keyed by entity and field: format masks for date, time
 * and number fields, display format strings, and a flag for hiding zero decimals. The style
 * getters read those tables, clone a global or custom base style, overlay a data format and
 * alignment, and store the result in a string-keyed cache so repeated cells reuse one style
 * object. Number patterns are also kept as DecimalFormat objects so that parseDecimal renders
 * values the way the cell format displays them.
 */
package kd.hr.hies.business.export;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.FieldStyle;
import kd.hr.hies.common.util.ExcelStyleUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @desc excel模板、数据导出时，组织单元格的样式（样式：根据字段类型，字段控件属性，全局配置，自定义配置等维度确定）
 *
 */
public class ExportSheetStyle {

	/**
	 * Alignment token that lets each getter choose. getAlignment has no enum constant for it and
	 * returns GENERAL. The date and time getters turn it into left, and the decimal getters turn
	 * it into right.
	 */
	public static final String DEFAULT = "default";

	/**
	 * 自定义列样式 <entityId,propName, CellStyle>
	 */
	private Table<String, String, CellStyle> customHeadCellStyles;
	/**
	 * Per-field content styles, keyed like the head table. When a style is present for a field, it
	 * takes priority over the global content style in getContentCellStyle.
	 */
	private Table<String, String, CellStyle> customContentCellStyles;
	/**
	 * 全局列样式
	 */
	private CellStyle globalHeadCellStyle;
	/**
	 * Base style for data cells. Getters never return this object directly; they clone it into a
	 * cached style before overlaying a format.
	 */
	private CellStyle globalContentCellStyle;
	/**
	 * 合并列配置
	 */
	private Table<String, String, String> customFieldMerges;

	/**
	 * Cache of every style this class creates, keyed by a string built from the style kind, format
	 * and alignment. Reusing entries keeps the workbook from piling up duplicate styles, which
	 * Excel caps in number. Entries are never removed.
	 */
	private Map<String, CellStyle> styleMap = new HashMap<String, CellStyle>();
	
	/**
	 * One DecimalFormat per number pattern string. It is filled as decimal styles are built, and
	 * it is read by parseDecimal and by callers through getDecimalFormats, so text rendering
	 * matches the cell format.
	 */
	private Map<String,DecimalFormat> decimalFormats = new HashMap<>();
	
	/**
	 * One red font shared by the highlight style and the must-input title style. It is created in
	 * the base constructor, so those styles reuse it instead of adding fonts.
	 */
	private Font redFont;

	/**
	 * Workbook in which every style, font and data format here is created. Cached styles belong to
	 * it.
	 */
	private SXSSFWorkbook wb;

	/**
	 * Stored for callers only; no method in this class reads it.
	 */
	private boolean isTitleRowDefaultStyle;

	/**
	 * Header rows of the sheet being written, held for callers. reference sets both rows at once.
	 */
	private SXSSFRow entityRow;

	private SXSSFRow nameRow;

	/**
	 * Wrap-text value applied to text styles. It is assigned only here, so text styles always
	 * wrap.
	 */
	private boolean autoLine = true;

	// <entityNum,propNo,format>
	private Table<String, String, String> marksTable = HashBasedTable.create();

	// <entityNum,propNo,displayFormatString>
	private Table<String, String, String> displayFormatStringTable = HashBasedTable.create();

	// <entityNum,propNo,noDisplayScaleZero>
	private Table<String, String, Boolean> noDisplayScaleZeroTable = HashBasedTable.create();

	/**
	 * Every other constructor chains here, so the workbook and red font exist before any style is
	 * requested.
	 */
	public ExportSheetStyle(SXSSFWorkbook wb) {
		this.wb = wb;
		redFont = wb.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());
	}

	/**
	 * 全局配置下的单元格样式、字段格式化
	 *
	 * @param entitySet
	 * @param wb
	 * @param globalHeadCellStyle
	 * @param globalContentCellStyle
	 */
	@ExcludeFromJacocoGeneratedReport
	public ExportSheetStyle(Set<String> entitySet, SXSSFWorkbook wb, CellStyle globalHeadCellStyle,
			CellStyle globalContentCellStyle) {
		this(wb);
		this.globalHeadCellStyle = globalHeadCellStyle;
		this.globalContentCellStyle = globalContentCellStyle;
		// A null entity set leaves all three metadata tables empty. Later getters then fall back
		// to their built-in patterns.
		if (entitySet == null) {
			return;
		}
		for (String entity : entitySet) {
			// Control metadata for the entity's fields. The helper reads masks and format strings
			// from it field by field.
			Map<String, ControlAp<?>> fieldControlApMap = ExcelStyleUtil.getFieldControlApMap(entity);
			// 日期格式字段
			EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
					.filter(prop -> (prop instanceof TimeProp || prop instanceof DateTimeProp)).forEach(prop -> {
						// Only time and datetime fields reach here. A blank mask is skipped, so
						// the getters later use their own yyyy-MM-dd, yyyy-MM-dd HH:mm:ss or
						// HH:mm:ss patterns.
						String mask = ExcelStyleUtil.getMask(fieldControlApMap, prop);
						if (StringUtils.isNotBlank(mask)) {
							marksTable.put(entity, prop.getName(), mask);
						}
					});
			// 数字格式字段
			EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
					.filter(prop -> (prop instanceof LongProp || prop instanceof IntegerProp
							|| prop instanceof DecimalProp))
					.forEach(prop -> {
						// Number masks go into the same marksTable as date masks, so getMask
						// returns either kind depending on the field's type.
						String numberMask = ExcelStyleUtil.getNumberMask(fieldControlApMap, prop);
						if (StringUtils.isNotBlank(numberMask)) {
							marksTable.put(entity, prop.getName(), numberMask);
						}
					});
			// 自定义格式字段
			EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream().forEach(prop -> {
				// This pass covers every field of any type. A non-blank display format string
				// makes the decimal getters keep the text style instead of applying a number
				// format.
				String displayFormatString = ExcelStyleUtil.getDisplayFormatString(fieldControlApMap, prop);
				if (StringUtils.isNotBlank(displayFormatString)) {
					displayFormatStringTable.put(entity, prop.getName(), displayFormatString);
				}
				// Only true flags are stored, so getNoDisplayScaleZero reads an absent entry as
				// false.
				boolean noDisplayScaleZero = ExcelStyleUtil.getNoDisplayScaleZero(fieldControlApMap, prop);
				if (noDisplayScaleZero) {
					noDisplayScaleZeroTable.put(entity, prop.getName(), noDisplayScaleZero);
				}
			});
		}
	}

	/**
	 * 自定义配置下的单元格样式、字段格式化
	 *
	 * @param entitySet
	 * @param wb
	 * @param customHeadCellStyles
	 * @param customContentCellStyles
	 */
	public ExportSheetStyle(Set<String> entitySet, SXSSFWorkbook wb,
			Table<String, String, CellStyle> customHeadCellStyles,
			Table<String, String, CellStyle> customContentCellStyles) {
		this(wb);

		// The global styles stay null here. getHeadCellStyle and getContentCellStyle can therefore
		// only return a style found in these tables; for any other field they return null, and
		// callers fall back to the plain text, date or time style.
		this.customHeadCellStyles = customHeadCellStyles;
		this.customContentCellStyles = customContentCellStyles;

		// Unlike the global constructor, this loop has no null check, so the entity set must be
		// non-null.
		for (String entity : entitySet) {
			// The metadata scan below repeats the global constructor's three passes and fills the
			// same tables.
			Map<String, ControlAp<?>> fieldControlApMap = ExcelStyleUtil.getFieldControlApMap(entity);

			// 日期格式字段
			EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
					.filter(prop -> (prop instanceof TimeProp || prop instanceof DateTimeProp)).forEach(prop -> {
						String mask = ExcelStyleUtil.getMask(fieldControlApMap, prop);
						if (StringUtils.isNotBlank(mask)) {
							marksTable.put(entity, prop.getName(), mask);
						}
					});
			// 数字格式字段
			EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream()
					.filter(prop -> (prop instanceof LongProp || prop instanceof IntegerProp
							|| prop instanceof DecimalProp))
					.forEach(prop -> {
						String numberMask = ExcelStyleUtil.getNumberMask(fieldControlApMap, prop);
						if (StringUtils.isNotBlank(numberMask)) {
							marksTable.put(entity, prop.getName(), numberMask);
						}
					});
			// 自定义格式字段
			EntityMetadataCache.getDataEntityType(entity).getAllFields().values().stream().forEach(prop -> {
				String displayFormatString = ExcelStyleUtil.getDisplayFormatString(fieldControlApMap, prop);
				if (StringUtils.isNotBlank(displayFormatString)) {
					displayFormatStringTable.put(entity, prop.getName(), displayFormatString);
				}
				boolean noDisplayScaleZero = ExcelStyleUtil.getNoDisplayScaleZero(fieldControlApMap, prop);
				if (noDisplayScaleZero) {
					noDisplayScaleZeroTable.put(entity, prop.getName(), noDisplayScaleZero);
				}
			});
		}
	}

	public boolean isTitleRowDefaultStyle() {
		return isTitleRowDefaultStyle;
	}

	public void setTitleRowDefaultStyle(boolean titleRowDefaultStyle) {
		isTitleRowDefaultStyle = titleRowDefaultStyle;
	}

	@ExcludeFromJacocoGeneratedReport
	public Table<String, String, String> getCustomFieldMerges() {
		return customFieldMerges;
	}

	@ExcludeFromJacocoGeneratedReport
	public void setCustomFieldMerges(Table<String, String, String> customFieldMerges) {
		this.customFieldMerges = customFieldMerges;
	}

	/**
	 * Returns the live map, not a copy, so patterns registered later are visible through this
	 * reference.
	 */
	public Map<String, DecimalFormat> getDecimalFormats() {
		return decimalFormats;
	}

	// ========================================/
	// 简单的样式处理
	// ========================================/

	public void setGlobalContentCellStyle(CellStyle globalContentCellStyle) {
		this.globalContentCellStyle = globalContentCellStyle;
	}

	public CellStyle getGlobalHeadCellStyle() {
		return globalHeadCellStyle;
	}

	public void setGlobalHeadCellStyle(CellStyle globalHeadCellStyle) {
		this.globalHeadCellStyle = globalHeadCellStyle;
	}

	public SXSSFRow getEntityRow() {
		return entityRow;
	}

	public void setEntityRow(SXSSFRow entityRow) {
		this.entityRow = entityRow;
	}

	public SXSSFRow getNameRow() {
		return nameRow;
	}

	public void setNameRow(SXSSFRow nameRow) {
		this.nameRow = nameRow;
	}

	/**
	 * Records both header rows in one call.
	 */
	public void reference(SXSSFRow entityRow, SXSSFRow nameRow) {
		setEntityRow(entityRow);
		setNameRow(nameRow);
	}

	/**
	 * Cached blue-font style with no wrapping. The '@' format makes Excel treat the cell value as
	 * text.
	 */
	public CellStyle getTplCodeRowTextStyle() {
		String style = "TplCodeRowTextStyle";
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setWrapText(false);
			Font font = wb.createFont();
			font.setColor(IndexedColors.BLUE.getIndex());
			cs.setFont(font);
			styleMap.put(style, cs);
		}
		return cs;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getFieldDescRowTextStyle() {
		// Follows the same build-once pattern as getTplCodeRowTextStyle, but uses a grey italic
		// font and wraps according to autoLine.
		String style = "FieldDescRowTextStyle";
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setWrapText(autoLine);

			Font font = wb.createFont();
			font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
			font.setItalic(true);
			cs.setFont(font);

			styleMap.put(style, cs);
		}
		return cs;
	}

	/**
	 * 表头字段的单元格样式
	 * 
	 * @param entityId
	 * @param fieldName
	 * 
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public CellStyle getHeadTextStyle(String entityId, String fieldName) {
		// getTextStyle(DEFAULT) supplies the text format, the wrap setting and GENERAL alignment.
		// The base is the field's custom head style or the cached clone of the global head style;
		// when neither exists, the text style itself is returned.
		CellStyle textStyle = getTextStyle(DEFAULT);
		CellStyle cellStyle = getHeadCellStyle(entityId, fieldName, "@");
		if (cellStyle == null) {
			cellStyle = textStyle;
		} else {
			// These setters modify the base object in place. A custom style is changed inside
			// customHeadCellStyles itself, and the single clone of the global style is changed for
			// every field that uses it.
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setWrapText(textStyle.getWrapText());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			cellStyle.setAlignment(textStyle.getAlignment());
		}
		return cellStyle;
	}

	/**
	 * 表体字段的单元格样式
	 * 
	 * @param entityId
	 * @param fieldName
	 * 
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public CellStyle getContentTextStyle(String entityId, String fieldName) {
		// Uses its own cache entry 'TEXT_ContentTextStyle'. That token is not a
		// HorizontalAlignment name, so the alignment is GENERAL, as in the head version.
		CellStyle textStyle = getTextStyle("ContentTextStyle");
		// The '@' argument only feeds the cache key of the global-style clone, so all text content
		// cells share one clone.
		CellStyle cellStyle = getContentCellStyle(entityId, fieldName, "@");
		if (cellStyle == null) {
			cellStyle = textStyle;
		} else {
			// As in the head version, the overlay is written onto the base style object itself.
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setWrapText(textStyle.getWrapText());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			cellStyle.setAlignment(textStyle.getAlignment());
		}
		return cellStyle;
	}

	/**
	 * 表体字段的默认单元格样式
	 * 
	 * @param entityId
	 * @param fieldName
	 * 
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public CellStyle getDefContentTextStyle(String entityId, String fieldName) {
		// entityId and fieldName are not consulted. Every caller shares one style built from
		// FieldStyle's defaults, carrying the content text style's format, wrap and alignment.
		String key1 = "ContentTextStyleDef";
		CellStyle cellStyleTemp = styleMap.get(key1);
		if (cellStyleTemp == null) {
			// FieldStyle builds its style against the XSSF workbook that the streaming workbook
			// wraps.
			cellStyleTemp = new FieldStyle().getCellStyle(wb.getXSSFWorkbook());
			CellStyle textStyle = getTextStyle("ContentTextStyle");
			cellStyleTemp.setDataFormat(textStyle.getDataFormat());
			cellStyleTemp.setWrapText(textStyle.getWrapText());
			cellStyleTemp.setVerticalAlignment(textStyle.getVerticalAlignment());
			cellStyleTemp.setAlignment(textStyle.getAlignment());

			styleMap.put(key1, cellStyleTemp);
		}

		return cellStyleTemp;
	}

	/**
	 * With a global head style, this returns that object itself after overwriting its format, wrap
	 * and alignment, so later users see the change. Without one, it returns the cached text style
	 * for align.
	 */
	public CellStyle getHeadTextStyle(String align) {
		CellStyle textStyle = getTextStyle(align);
		CellStyle cellStyle = globalHeadCellStyle;
		if (cellStyle == null) {
			cellStyle = textStyle;
		} else {
			cellStyle.setDataFormat(textStyle.getDataFormat());
			cellStyle.setWrapText(textStyle.getWrapText());
			cellStyle.setVerticalAlignment(textStyle.getVerticalAlignment());
			cellStyle.setAlignment(textStyle.getAlignment());
		}
		return cellStyle;
	}

	public CellStyle getContentTextStyle() {
		// With a global content style, its clone is built once under a fixed key and overlaid with
		// the text settings. Without one, the default text style is returned.
		CellStyle textStyle = getTextStyle();
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			cellStyle = textStyle;
		} else {
			String style = "ExportByList_getContentTextStyle";
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				cellStyleTemp.setDataFormat(textStyle.getDataFormat());
				cellStyleTemp.setWrapText(textStyle.getWrapText());
				cellStyleTemp.setVerticalAlignment(textStyle.getVerticalAlignment());
				cellStyleTemp.setAlignment(textStyle.getAlignment());

				styleMap.put(style, cellStyleTemp);
			}
			cellStyle = cellStyleTemp;
		}
		return cellStyle;
	}

	public CellStyle getTextStyle() {
		return getTextStyle(DEFAULT);
	}

	/**
	 * The cache key is 'TEXT_' plus the align token. For example, 'TEXT_center' gets CENTER
	 * alignment and 'TEXT_default' gets GENERAL.
	 */
	public CellStyle getTextStyle(String align) {
		String style = "TEXT_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			styleMap.put(style, cs);
		}
		// Wrap is reapplied on every call, cached or not, so the returned style always carries the
		// current autoLine value.
		cs.setWrapText(autoLine);
		return cs;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getDefContentDateStyle(String entityId, String fieldName) {
		// The mask lookup falls back to yyyy-MM-dd when no mask is registered for the field.
		String mask = marksTable.get(entityId, fieldName);
		if (StringUtils.isBlank(mask)) {
			mask = "yyyy-MM-dd";
		}
		// The base is the shared default content style. The date style keeps its other settings
		// and gains only the date format and left alignment.
		CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
		if (cellStyle == null) {
			return getDateStyle(DEFAULT);
		} else {
			String align = "left";
			// The key joins the mask and the fixed left alignment: a field with mask yyyy/MM/dd
			// uses 'DATETIME_ yyyy/MM/dd left'. The space after the underscore keeps these keys
			// apart from getDatetimeStyle's 'DATETIME_left'.
			String style = "DATETIME_ " + mask + " " + align;
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				// The format and alignment are set on a clone, so the shared base style stays
				// unchanged.
				cellStyleTemp.cloneStyleFrom(cellStyle);
				if (StringUtils.isBlank(mask)) {
					cellStyleTemp.setDataFormat((short) 0);
				} else {
					cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
				}
				cellStyleTemp.setAlignment(getAlignment(align));
				styleMap.put(style, cellStyleTemp);
			}
			return cellStyleTemp;
		}

	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getContentDateStyle(String entityId, String fieldName) {
		String mask = marksTable.get(entityId, fieldName);
		if (StringUtils.isBlank(mask)) {
			mask = "yyyy-MM-dd";
		}
		// Same flow as getDefContentDateStyle, but the base is the custom or global content style.
		// Passing the mask gives the global clone a separate cache entry per mask.
		CellStyle cellStyle = getContentCellStyle(entityId, fieldName, mask);
		// Null occurs when there is no custom style for the field and no global content style. The
		// plain left-aligned yyyy-MM-dd style is used then.
		if (cellStyle == null) {
			return getDateStyle(DEFAULT);
		} else {
			String align = "left";
			String style = "DATETIME_ " + mask + " " + align;
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				if (StringUtils.isBlank(mask)) {
					cellStyleTemp.setDataFormat((short) 0);
				} else {
					cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
				}
				cellStyleTemp.setAlignment(getAlignment(align));
				styleMap.put(style, cellStyleTemp);
			}
			return cellStyleTemp;
		}

	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getContentDefaultDateStyle() {
		// The global content clone is overlaid with the yyyy-MM-dd format, vertical centring and
		// left alignment. The wrap setting is not copied, unlike in the text variant.
		CellStyle dateStyle = getDateStyle();
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			cellStyle = dateStyle;
		} else {
			String style = "ExportByList_getContentDefaultDateStyle";
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				cellStyleTemp.setDataFormat(dateStyle.getDataFormat());
				cellStyleTemp.setVerticalAlignment(dateStyle.getVerticalAlignment());
				cellStyleTemp.setAlignment(dateStyle.getAlignment());
				styleMap.put(style, cellStyleTemp);
			}
			cellStyle = cellStyleTemp;
		}
		return cellStyle;
	}

	public CellStyle getDateStyle() {
		return getDateStyle(DEFAULT);
	}

	/**
	 * A blank or default alignment becomes left, so 'DATE_default' is never a key. getDateStyle()
	 * and getDateStyle("left") return the same object.
	 */
	public CellStyle getDateStyle(String align) {
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "left";
		}
		String style = "DATE_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-MM-dd"));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			styleMap.put(style, cs);
		}
		return cs;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getDefContentDatetimeStyle(String entityId, String fieldName) {
		// Same flow as the date version, with yyyy-MM-dd HH:mm:ss as the fallback mask.
		String mask = marksTable.get(entityId, fieldName);
		if (StringUtils.isBlank(mask)) {
			mask = "yyyy-MM-dd HH:mm:ss";
		}
		CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
		if (cellStyle == null) {
			return getDatetimeStyle(DEFAULT);
		} else {
			String align = "left";
			String style = "DATETIME_ " + mask + " " + align;
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				if (StringUtils.isBlank(mask)) {
					cellStyleTemp.setDataFormat((short) 0);
				} else {
					cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
				}
				cellStyleTemp.setAlignment(getAlignment(align));
				styleMap.put(style, cellStyleTemp);
			}
			return cellStyleTemp;
		}
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getContentDatetimeStyle(String entityId, String fieldName) {
		String mask = marksTable.get(entityId, fieldName);
		if (StringUtils.isBlank(mask)) {
			mask = "yyyy-MM-dd HH:mm:ss";
		}
		// Uses the custom or global content base, with the cache split per mask as in
		// getContentDateStyle.
		CellStyle cellStyle = getContentCellStyle(entityId, fieldName, mask);
		if (cellStyle == null) {
			return getDatetimeStyle(DEFAULT);
		} else {
			String align = "left";
			String style = "DATETIME_ " + mask + " " + align;
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				if (StringUtils.isBlank(mask)) {
					cellStyleTemp.setDataFormat((short) 0);
				} else {
					cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(mask));
				}
				cellStyleTemp.setAlignment(getAlignment(align));
				styleMap.put(style, cellStyleTemp);
			}
			return cellStyleTemp;
		}
	}

	public CellStyle getContentDefaultDatetimeStyle() {
		// Global content clone with the datetime format, built once under a fixed key; without a
		// global style, the default datetime style is returned.
		CellStyle textStyle = getDatetimeStyle();
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			cellStyle = textStyle;
		} else {
			String style = "ExportByList_getContentDefaultDatetimeStyle";
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				cellStyleTemp.setDataFormat(textStyle.getDataFormat());
				cellStyleTemp.setVerticalAlignment(textStyle.getVerticalAlignment());
				cellStyleTemp.setAlignment(textStyle.getAlignment());
				styleMap.put(style, cellStyleTemp);
			}
			cellStyle = cellStyleTemp;
		}
		return cellStyle;
	}

	public CellStyle getDatetimeStyle() {
		return getDatetimeStyle(DEFAULT);
	}

	/**
	 * Same as getDateStyle, but with the pattern yyyy-MM-dd HH:mm:ss and the key prefix
	 * 'DATETIME_'.
	 */
	public CellStyle getDatetimeStyle(String align) {
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "left";
		}
		String style = "DATETIME_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss"));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			styleMap.put(style, cs);
		}
		return cs;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getContentTimeStyle(String entityId, String fieldName) {
		String mark = marksTable.get(entityId, fieldName);
		CellStyle cellStyle = getContentCellStyle(entityId, fieldName, mark);
		if (cellStyle != null) {
			// Unlike the date getters, the format is set directly on the base object. That object
			// may be the field's custom style from the table or the global clone cached for this
			// mask.
			if (StringUtils.isNotBlank(mark)) {
				cellStyle.setDataFormat(wb.createDataFormat().getFormat(mark));
			} else {
				cellStyle.setDataFormat(wb.createDataFormat().getFormat("HH:mm:ss"));
			}
		} else {
			cellStyle = getTimeStyle(DEFAULT);
		}
		return cellStyle;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getTimeStyle(String align) {
		// A blank or default token becomes left; one HH:mm:ss style is cached per alignment.
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "left";
		}
		String style = "TIME_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("HH:mm:ss"));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			styleMap.put(style, cs);
		}
		return cs;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getHlinkStyle() {
		return getHlinkStyle(DEFAULT);
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getHlinkStyle(String align) {
		// Underlined blue font, built once per align key; 'default' gives GENERAL alignment.
		String style = "HLINK_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			Font hlink_font = wb.createFont();
			hlink_font.setUnderline(Font.U_SINGLE);
			hlink_font.setColor(IndexedColors.BLUE.getIndex());
			cs.setFont(hlink_font);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			styleMap.put(style, cs);
		}
		return cs;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getExportTitleStyle() {
		// Borders are added to the cached TITLE_default object itself, so any later
		// getTitleStyle(DEFAULT) result is bordered too.
		CellStyle titleStyle = getTitleStyle(DEFAULT);
		titleStyle.setBorderTop(BorderStyle.THIN);// 上边框
		titleStyle.setBorderRight(BorderStyle.THIN);// 右边框
		titleStyle.setBorderBottom(BorderStyle.THIN);// 下边框
		titleStyle.setBorderLeft(BorderStyle.THIN);// 左边框
		return titleStyle;
	}

	@ExcludeFromJacocoGeneratedReport
	public CellStyle getTitleStyle(String align) {
		// Grey solid fill with centred text, cached once per align token.
		String style = "TITLE_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cs.setAlignment(getAlignment(align));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			styleMap.put(style, cs);
		}
		return cs;
	}

	/**
	 * Upper-cases the token to match enum names, so 'left' gives LEFT. Unknown tokens such as
	 * 'default' throw IllegalArgumentException, a null token throws NullPointerException, and both
	 * are caught to yield GENERAL.
	 */
	private HorizontalAlignment getAlignment(String align) {
		try {
			return HorizontalAlignment.valueOf(align.toUpperCase());
		} catch (Throwable e) {
			return HorizontalAlignment.GENERAL;
		}
	}

	public CellStyle getTextHighLightStyle() {
		return getTextHighLightStyle(DEFAULT);
	}

	/**
	 * Text-format style that uses the shared red font.
	 */
	private CellStyle getTextHighLightStyle(String align) {
		String style = "TEXTHIGHLIGHT_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setFont(redFont);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			styleMap.put(style, cs);
		}
		return cs;
	}

	public CellStyle getTitleMustInputStyle() {
		return getTitleMustInputStyle(DEFAULT);
	}

	/**
	 * Same grey fill as getTitleStyle, plus the shared red font.
	 */
	public CellStyle getTitleMustInputStyle(String align) {
		String style = "TITLEMUSTINPUT_" + align;
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cs.setFont(redFont);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment(align));
			styleMap.put(style, cs);
		}
		return cs;
	}

	/**
	 * The mask comes from the caller, not from marksTable. A field with a display format string
	 * keeps the plain default text style; otherwise setDataFormat clones a number format onto it
	 * without a dataMap.
	 */
	public CellStyle getDefContentDecimalStyle(String entityId, String fieldName, String mask) {
		CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
		String displayFormatString = getDisplayFormatString(entityId, fieldName);
		if (StringUtils.isBlank(displayFormatString)) {
			cellStyle = setDataFormat(mask, cellStyle, null, ExportSheetStyle.DEFAULT);
		}
		return cellStyle;
	}

	/**
	 * Same as the default version, but the base is the field's custom or global content text
	 * style.
	 */
	public CellStyle getContentDecimalStyle(String entityId, String fieldName, String mask) {
		CellStyle cellStyle = getContentTextStyle(entityId, fieldName);
		String displayFormatString = getDisplayFormatString(entityId, fieldName);
		if (StringUtils.isBlank(displayFormatString)) {
			cellStyle = setDataFormat(mask, cellStyle, null, ExportSheetStyle.DEFAULT);
		}
		return cellStyle;
	}

	/**
	 * Reads the mask from marksTable and passes dataMap, so its sign and scale entries can shape
	 * the number format.
	 */
	public CellStyle getDefContentDecimalStyle(String entityId, String fieldName, Map<String, Object> dataMap) {
		CellStyle cellStyle = getDefContentTextStyle(entityId, fieldName);
		String mask = marksTable.get(entityId, fieldName);
		String displayFormatString = getDisplayFormatString(entityId, fieldName);
		if (StringUtils.isBlank(displayFormatString)) {
			cellStyle = setDataFormat(mask, cellStyle, dataMap, ExportSheetStyle.DEFAULT);
		}
		return cellStyle;
	}

	public CellStyle getContentDecimalStyle(String entityId, String fieldName, Map<String, Object> dataMap) {
		CellStyle cellStyle = getContentTextStyle(entityId, fieldName);
		String mask = marksTable.get(entityId, fieldName);
		String displayFormatString = getDisplayFormatString(entityId, fieldName);
		if (StringUtils.isBlank(displayFormatString)) {
			cellStyle = setDataFormat(mask, cellStyle, dataMap, ExportSheetStyle.DEFAULT);
		}
		return cellStyle;
	}

	/**
	 * Derives a cached number style from a base style, a mask and optional dataMap entries. The
	 * callers here always pass DEFAULT, which becomes right. Each pattern built is also registered
	 * in decimalFormats.
	 */
	private CellStyle setDataFormat(String mask, CellStyle cellStyle, Map<String, Object> dataMap, String align) {
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "right";
		}
		String styleKey = "DECIMAL";
		CellStyle cellStyleTemp;
		// <showSign,sign,showCurrency,currency,precision,scale,displayZero>
		if (dataMap == null || dataMap.size() == 0 || dataMap.get("scale") == null) {
			// Without a scale entry, the key uses the mask as passed, before normalisation:
			// '#,##0.00' gives 'DECIMAL #,##0.00 right', and a null mask gives 'DECIMAL null
			// right'.
			String key = styleKey + " " + mask + " " + align;
			cellStyleTemp = this.styleMap.get(key);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				// A blank mask becomes '#,##0', '#' becomes '0' and '#,###' becomes '#,##0'. Other
				// masks pass through unchanged.
				if (StringUtils.isBlank(mask)) {
					mask = "#,##0";
				} else {
					if ("#".equals(mask)) {
						mask = "0";
					} else if ("#,###".equals(mask)) {
						mask = "#,##0";
					}
				}
				// The mask serves as both mask and format, so any mask other than '0' or '#,##0'
				// is registered as a custom workbook format as it stands.
				this.dealIntegerDataFormat(mask, cellStyleTemp, mask);
				this.decimalFormats.putIfAbsent(mask, new DecimalFormat(mask));
				cellStyleTemp.setAlignment(getAlignment(align));
				this.styleMap.put(key, cellStyleTemp);
			}
		} else {
			// The sign is used only when showSign is TRUE, and the cast expects a String there.
			// The scale cast expects an Integer; the null case was excluded above.
			String sign = Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.get("sign") : "";
			int scale = (int) dataMap.get("scale");
			// Example: no sign, scale 2 and mask '#,##0.00' give the key 'DECIMAL  2 #,##0.00
			// right'.
			String key = styleKey + " " + sign + " " + scale + " " + mask + " " + align;
			cellStyleTemp = this.styleMap.get(key);
			if (cellStyleTemp == null) {
				if (StringUtils.isBlank(mask)) {
					mask = "#,##0";
				} else {
					// Keeps only the integer part of the mask and ends it with 0. In '#,##0.00'
					// the dot is at index 5, substring(0, 4) is '#,##', and the result is '#,##0'.
					// '0.00' gives '' plus '0', which is '0'. A dotless '#,###' becomes '#,##0'.
					int dotInx = mask.indexOf(".");
					if (dotInx > -1) {
						mask = mask.substring(0, dotInx - 1).concat("0");
					} else {
						if (mask.endsWith("#")) {
							mask = mask.substring(0, mask.length() - 1).concat("0");
						}
					}
				}
				// 默认千分位
				String format;
				// A one-character sign selects an accounting-style pattern with padded positive
				// and negative sections. Any other sign, including the empty one, uses plain
				// '#,##0.00'.
				if (sign.length() == 1) {
					format = "_( #,##0.00_);_( -#,##0.00_)";
				} else {
					format = "#,##0.00";
				}
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				// Example with scale 3 and mask '#,##0': the integer part of '#,##0.00' is swapped
				// for the mask, then '.00' is swapped for a dot and three zeros from
				// String.format(".%03d", 0), giving '#,##0.000'.
				if (scale > 0) {
					// 处理整数格式
					format = format.replaceAll("#,##0", mask);
					// 处理小数格式
					format = format.replaceAll("\\.00", String.format(".%0" + scale + "d", 0));
					cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(format));
				} else {
					// 进行整数格式化
					dealIntegerDataFormat(mask, cellStyleTemp, format);
				}
				cellStyleTemp.setAlignment(getAlignment(align));
				this.styleMap.put(key, cellStyleTemp);
				// 构建通用的decimal format
				DecimalFormat decimalFormat = new DecimalFormat(format);
				decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
				decimalFormat.setMinimumFractionDigits(scale);
				this.decimalFormats.putIfAbsent(format, decimalFormat);
			}
		}
		return cellStyleTemp;
	}

	/**
	 * Indexes 1 and 3 are Excel's built-in '0' and '#,##0' formats, so no custom format entry is
	 * added for them. Any other mask registers format in the workbook.
	 */
	private void dealIntegerDataFormat(String mask, CellStyle cellStyleTemp, String format) {
		if ("0".equals(mask)) {
			cellStyleTemp.setDataFormat((short) 1);
		} else if ("#,##0".equals(mask)) {
			cellStyleTemp.setDataFormat((short) 3);
		} else {
			cellStyleTemp.setDataFormat(wb.createDataFormat().getFormat(format));
		}
	}


	public CellStyle getContentDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
		// Styles here are created in the workbook passed as the argument, not in the one held by
		// this object.
		CellStyle decimalStyle = getDecimalStyle(wb, dataMap);
		CellStyle cellStyle = globalContentCellStyle;
		if (cellStyle == null) {
			cellStyle = decimalStyle;
		} else {
			// 按数字格式区分缓存，不同精度的列不能共用同一个样式
			String style = "ExportByList_getContentDecimalStyle" + decimalStyle.getDataFormat();
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(cellStyle);
				cellStyleTemp.setDataFormat(decimalStyle.getDataFormat());
				cellStyleTemp.setVerticalAlignment(decimalStyle.getVerticalAlignment());
				cellStyleTemp.setAlignment(decimalStyle.getAlignment());
				styleMap.put(style, cellStyleTemp);
			}
			cellStyle = cellStyleTemp;
		}
		return cellStyle;
	}

	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
		return getDecimalStyle(wb, dataMap, DEFAULT);
	}
	
	@ExcludeFromJacocoGeneratedReport
	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap, String align) {
		// Numbers default to right alignment. Three cases follow from dataMap: null, a scale with
		// no sign or precision entries, or sign and precision entries.
		if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)) {
			align = "right";
		}
		String styleKey = "DECIMAL";
		CellStyle style;
		if (dataMap == null) {
			// A null dataMap gives a style with format index 0, Excel's General format. For the
			// default alignment it is cached under 'DECIMALright'.
			style = styleMap.get(styleKey + align);
			if (style == null) {
				style = wb.createCellStyle();
				style.setDataFormat((short) 0);
				style.setVerticalAlignment(VerticalAlignment.CENTER);
				style.setAlignment(getAlignment(align));
				styleMap.put(styleKey + align, style);
			}
		} else if (!dataMap.containsKey("sign") && !dataMap.containsKey("precision")) {
			// Requires a scale entry. Scale 2 keeps '0.00', scale 4 gives '0.0000', and scale 0
			// removes the fraction, leaving '0'.
			int scale = (int) dataMap.get("scale");
			String key = styleKey + "#" + scale;
			style = styleMap.get(key);
			if (style == null) {
				String format = "0.00".replaceAll("\\.00", scale > 0 ? String.format(".%0" + scale + "d", 0) : "");
				style = wb.createCellStyle();
				style.setDataFormat(wb.createDataFormat().getFormat(format));
				style.setVerticalAlignment(VerticalAlignment.CENTER);
				style.setAlignment(getAlignment(align));
				styleMap.put(key, style);
				// 构建通用的decimal format
				this.decimalFormats.putIfAbsent(format, new DecimalFormat(format));
			}
		} else {
			// <showSign,sign,showCurrency,currency,precision,scale,displayZero>
			String sign = Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.get("sign") : "";
			// The fraction digits come from precision here; scale is not read. The key joins sign,
			// precision and align, e.g. ' 2 right' for no sign and precision 2.
			int precision = (int) dataMap.get("precision");
			style = styleMap.get(sign + " " + precision + " " + align);
			if (style == null) {
				// 默认千分位
				String format;
				if (sign.length() == 1) {
					format = "_( #,##0.00_);_( -#,##0.00_)";
				} else {
					format = "#,##0.00";
				}
				// For precision 0 the '.00' is removed, so the plain pattern becomes '#,##0' and
				// the accounting one becomes '_( #,##0_);_( -#,##0_)'.
				format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
				style = wb.createCellStyle();
				style.setDataFormat(wb.createDataFormat().getFormat(format));
				style.setVerticalAlignment(VerticalAlignment.CENTER);
				style.setAlignment(getAlignment(align));
				styleMap.put(sign + " " + precision + " " + align, style);
				// 构建通用的decimal format
				this.decimalFormats.putIfAbsent(format, new DecimalFormat(format));
			}
		}
		return style;
	}

	/**
	 * key selects the fallback when the field has no mask: 'date' and 'datetime' return the shared
	 * default styles, and any other key gets HH:mm:ss.
	 */
	public CellStyle getDateCusStyle(String key, String entityNum, String fieldNum) {
		String cusStyle = marksTable.get(entityNum, fieldNum);
		if (Objects.isNull(cusStyle)) {
			if ("date".equals(key)) {
				return getDateStyle();
			} else if ("datetime".equals(key)) {
				return getDatetimeStyle();
			}
			cusStyle = "HH:mm:ss";
		}
		// The cache key is the Base64 of key plus pattern, which keeps these entries apart from
		// the named keys. Alignment is always left.
		String style = Base64.getEncoder().encodeToString((key + cusStyle).getBytes());
		CellStyle cs = styleMap.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat(cusStyle));
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			cs.setAlignment(getAlignment("left"));
			styleMap.put(style, cs);
		}
		return cs;
	}

	/**
	 * The field's custom head style wins. Otherwise one clone of the global head style is cached
	 * per mask under the mask's Base64. The result is null when neither exists, and the returned
	 * object is the stored one, not a copy.
	 */
	private CellStyle getHeadCellStyle(String entityId, String fieldName, String mask) {
		CellStyle cellStyle = null;
		if (ObjectUtils.isNotEmpty(customHeadCellStyles)) {
			cellStyle = customHeadCellStyles.get(entityId, fieldName);
		}
		if (cellStyle == null && ObjectUtils.isNotEmpty(globalHeadCellStyle)) {
			String style = Base64.getEncoder().encodeToString(mask.getBytes());
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(globalHeadCellStyle);
				styleMap.put(style, cellStyleTemp);
			}
			cellStyle = cellStyleTemp;
		}
		return cellStyle;
	}

	@ExcludeFromJacocoGeneratedReport
	private CellStyle getContentCellStyle(String entityId, String fieldName, String mask) {
		CellStyle cellStyle = null;
		if (ObjectUtils.isNotEmpty(customContentCellStyles)) {
			cellStyle = customContentCellStyles.get(entityId, fieldName);
		}
		if (cellStyle == null && ObjectUtils.isNotEmpty(globalContentCellStyle)) {
			// The 'ContentTextStyle' prefix keeps these clone keys apart from head clones built
			// for the same mask, e.g. '@' here and in getHeadCellStyle.
			String key = "ContentTextStyle" + mask;
			String style = Base64.getEncoder().encodeToString(key.getBytes());
			CellStyle cellStyleTemp = styleMap.get(style);
			if (cellStyleTemp == null) {
				cellStyleTemp = wb.createCellStyle();
				cellStyleTemp.cloneStyleFrom(globalContentCellStyle);
				styleMap.put(style, cellStyleTemp);
			}
			cellStyle = cellStyleTemp;
		}
		return cellStyle;
	}

	@ExcludeFromJacocoGeneratedReport
	public boolean isExistMergeCol(String entityName) {
		// A null or empty merge table means the entity has no merge columns.
		if (ObjectUtils.isEmpty(customFieldMerges)) {
			return false;
		}
		// The merge table is keyed <entity, fields, group name>, so the entity is a row key.
		return customFieldMerges.containsRow(entityName);
	}

	/**
	 * Returns the date, time or number mask registered by the constructors, or null when none was
	 * found.
	 */
	public String getMask(String entityId, String fieldName) {
		return marksTable.get(entityId, fieldName);
	}

	public String getDisplayFormatString(String entityId, String fieldName) {
		return displayFormatStringTable.get(entityId, fieldName);
	}

	/**
	 * Only true flags are stored, so an absent entry reads as false.
	 */
	public boolean getNoDisplayScaleZero(String entityId, String fieldName) {
		Boolean noDisplayScaleZero = noDisplayScaleZeroTable.get(entityId, fieldName);
		return Boolean.TRUE.equals(noDisplayScaleZero);
	}
	
	/**
	 * Uses the DecimalFormat registered for the pattern, or creates and stores one. A newly
	 * created instance keeps DecimalFormat's default HALF_EVEN rounding, whereas the scale branch
	 * of setDataFormat sets HALF_UP.
	 */
	public String parseDecimal(String format,BigDecimal decimalVal) {
		DecimalFormat decimalFormat = decimalFormats.get(format);
		if(ObjectUtils.isEmpty(decimalFormat)) {
			decimalFormat = new DecimalFormat(format);
			decimalFormats.put(format, decimalFormat);
		}
		return decimalFormat.format(decimalVal);
	}
}
