/*
 * Static helpers that read entity and form metadata to produce field lists, display labels, F7
 * list columns, multi-level entry table headers and formula field references, plus runtime helpers
 * for page views, thread pools, the distributed cache, hashing, resource sampling and logging. The
 * class keeps no mutable state; the logger and two precompiled regex patterns are its only fields.
 * Several methods form chains: getBdMainProp feeds getEntityBdMainProp and
 * initEntityF7MainPropName; getEntryFields feeds buildEntryFields, which feeds parseTableLayout;
 * getAllDeffieldvalprops feeds getFormulaRelFieldNumbers and contains; getSortF7fields feeds
 * tranSortF7fieldNames. getRecoveryViewParams produces the two values that recoveryView later
 * consumes.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.ext.bos.FilterBuilder;
import kd.hr.hies.common.ext.bos.FilterBuilderParameter;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * All members are static and no instance is ever needed; methods that touch the session, request
 * context or page cache expect to run on a thread where the platform has set these up.
 */
public class MethodUtil {

	private static final Log logger = LogFactory.getLog(MethodUtil.class);

	/**
	 * Finds img tags whose src ends in one of the listed image extensions and returns each src in
	 * document order, or an empty list when none match. A src value with no such extension is not
	 * matched at all.
	 */
	@ExcludeFromJacocoGeneratedReport
	public static List<String> getImageSrcs(String htmlCode) {
		List<String> imageSrcList = new ArrayList<>();
		Matcher matcher = IMG_PATTERN.matcher(htmlCode);
		while (matcher.find()) {
			// Group 1 is the optional quote; without one the captured text can run past the
			// attribute, so only its first whitespace-separated token is kept, e.g. an unquoted
			// src=a.png alt=b.png gives a.png.
			String quote = matcher.group(1);
			String src = (quote == null || quote.trim().length() == 0)
					? matcher.group(2).split("\\s+")[0] : matcher.group(2);
			imageSrcList.add(src);
		}
		return imageSrcList;
	}

	/**
	 * Case-insensitive; group 2 runs greedily up to the last listed extension followed by a word
	 * boundary before the tag closes. Although it is declared below getImageSrcs, as a static
	 * final it is initialised when the class loads, before any method can run.
	 */
	private static final Pattern IMG_PATTERN = Pattern.compile(
			"<img\\b[^>]*\\bsrc\\b\\s*=\\s*('|\")?([^'\"\n\r\f>]+(\\.jpg|\\.bmp|\\.eps|\\.gif|\\.mif|\\.miff|\\.png"
					+ "|\\.tif|\\.tiff|\\.svg|\\.wmf|\\.jpe|\\.jpeg|\\.dib|\\.ico|\\.tga|\\.cut|\\.pic)\\b)[^>]*>",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 获取任务缓存路径
	 * 
	 * @param taskId 任务Id
	 * @param importType 导入类型
	 * @param type 暂存类型
	 * @return
	 */
	public static String getTaskCachePath(String taskId, String importType, String type) {
		// Builds keys such as hr_imp_task_123_data from importType imp, taskId 123 and type data;
		// taskId and type go through String.concat, so a null there throws, while a null
		// importType becomes the text null.
		return "hr_" + importType + "_task_".concat(taskId).concat("_").concat(type);
	}

	/**
	 * 获取更新升级标记的缓存
	 * @param type 更新的模板标记
	 * @return
	 */
	public static String getUpgradeFlagCachePath(String type) {
		// Key for the template upgrade flag, e.g. type x gives hr_hies_tplUpgrade_x.
		return "hr_hies_tplUpgrade_" + type;
	}

	/**
	 * 获取实体的默认字段
	 *
	 * @param entityId 实体id，支持主子实体id
	 * @return
	 */
	public static Map<String, Map<String, Object>> getEntityBdMainProp(String entityId) {
		// Maps each basedata field name, across the main entity and all of its entries, to the
		// property-name map that getBdMainProp builds for the field's referenced basedata type.
		Map<String, Map<String, Object>> fieldMap = Maps.newHashMapWithExpectedSize(16);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
		// getAllEntities covers the header and every entry, so when two entities share a field
		// name the one visited last overwrites the earlier map.
		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			entry.getValue().getFields().values().forEach(fldProperty -> {
				Map<String, Object> bdMainProp = null;
				if (fldProperty instanceof IBasedataField) {
					// Each basedata field's complex type must be a BasedataEntityType, or this
					// cast throws ClassCastException.
					BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
					bdMainProp = getBdMainProp(type.getName());
				}
				// getBdMainProp returns a map and not null, so every basedata field gets an entry,
				// possibly an empty one.
				if (bdMainProp != null) {
					fieldMap.put(fldProperty.getName(), bdMainProp);
				}
			});
		}
		return fieldMap;
	}

	/**
	 * 获取基础资料实体的默认字段
	 *
	 * @param bdId
	 * @return
	 */
	public static Map<String, Object> getBdMainProp(String bdId) {
		// Returns the names of the key properties of a basedata or bill entity, not their values;
		// an empty id, or an entity that is neither basedata nor bill, gives an empty map.
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
		if (StringUtils.isEmpty(bdId)) {
			return map;
		}
		MainEntityType bd = MetadataServiceHelper.getDataEntityType(bdId);
		if (bd instanceof BasedataEntityType) {
			BasedataEntityType type = (BasedataEntityType) bd;

			// Keys are fixed (name, number, id, status, enable, masterid) and each value is the
			// property name that the entity type reports for that role, which may itself be empty.
			map.put("name", type.getNameProperty());
			map.put("number", type.getNumberProperty());
			map.put("id", type.getPrimaryKey());
			map.put("status", type.getBillStatus());
			map.put("enable", type.getForbidStatus());
			map.put("masterid", type.getMasteridPropName());

			// When no forbid-status property is configured, a bill-status property literally named
			// enable that has a database alias stands in as the enable property.
			if (StringUtils.isEmpty(type.getForbidStatus())) {
				IDataEntityProperty enablePro = type.getProperties().get("enable");
				if (enablePro instanceof BillStatusProp && StringUtils.isNotEmpty(enablePro.getAlias())) {
					map.put("enable", "enable");
				}
			}

		} else if (bd instanceof BillEntityType) {
			// For a bill entity only the bill number property is reported, under the key number.
			BillEntityType type = (BillEntityType) bd;
			map.put("number", type.getBillNo());
		}
		return map;
	}

	/**
	 * 获取基础资料默认编码、名称
	 *
	 * @param property
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, String> getBdNumberNameText(IDataEntityProperty property) {
		// The property must implement IBasedataField; its referenced type's number and name
		// property names are looked up first, then their display names.
		String bdId = ((IBasedataField) property).getComplexType().getName();
		Map<String, Object> bdMainProp = getBdMainProp(bdId);
		String number = (String) bdMainProp.get("number");
		String name = (String) bdMainProp.get("name");
		String nameDisplayName = StringUtils.getEmpty();
		String numberDisplayName = StringUtils.getEmpty();
		DataEntityPropertyCollection baseProperties = ((IBasedataField) property).getComplexType().getProperties();
		IDataEntityProperty numberProperty = baseProperties.get(number);
		// Person-query fields show fixed localized labels for the number and name instead of the
		// referenced properties' display names.
		if (property instanceof IQueryProp) {
			numberDisplayName =
					ResManager.loadKDString("工号", HiesCommonRes.MethodUtil_0.resId(), "hrmp-hies-common");
		} else {
			// When the referenced type has no property under that name, the label stays as the
			// empty string.
			if (Objects.nonNull(numberProperty)) {
				numberDisplayName = numberProperty.getDisplayName().getLocaleValue();
			}
		}
		IDataEntityProperty nameProperty = baseProperties.get(name);
		if (property instanceof IQueryProp) {
			nameDisplayName =
					ResManager.loadKDString("姓名", HiesCommonRes.MethodUtil_1.resId(), "hrmp-hies-common");
		} else {

			if (Objects.nonNull(nameProperty)) {
				nameDisplayName = nameProperty.getDisplayName().getLocaleValue();
			}

		}
		Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
		map.put("number", numberDisplayName);
		map.put("name", nameDisplayName);
		return map;
	}

	/**
	 * 获取基础资料默认编码、名称,用于查询实体类
	 *
	 * @param baseEntityType
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, String> getBdNumberNameText(MainEntityType baseEntityType) {
		// Expects a basedata type whose name and number properties both appear in getAllFields;
		// either lookup missing would make getDisplayName fail on null.
		BasedataEntityType type = (BasedataEntityType) baseEntityType;
		Map<String, IDataEntityProperty> allFields = baseEntityType.getAllFields();
		String nameDisplayName = allFields.get(type.getNameProperty()).getDisplayName().getLocaleValue();
		String numberDisplayName = allFields.get(type.getNumberProperty()).getDisplayName().getLocaleValue();
		Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
		map.put("number", numberDisplayName);
		map.put("name", nameDisplayName);
		return map;
	}

	/**
	 * 返回 hrpi_employeef7query 和hrpi_depempf7query 的基础资料编码名称
	 *
	 * @param baseEntityId 实体ID
	 * @return
	 */
	public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
		// The two person query entities reach the code and name through their person reference, so
		// their paths gain the person. prefix; any other id gets plain name and number.
		if ("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId)) {
			map.put("name", "person.name");
			map.put("number", "person.number");
		} else {
			map.put("name", "name");
			map.put("number", "number");
		}

		return map;
	}

	/**
	 * 返回 hrpi_employeef7query 和hrpi_depempf7query 的统计字段
	 *
	 * @param baseEntityId 实体ID
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, Object> getHRPersonQueryField(String baseEntityId, String fieldName) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
		// Same split as getHRPersonMainProp, but each path is prefixed with the field, e.g.
		// fieldName emp gives emp.person.name for a person query entity and emp.name otherwise.
		if ("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId)) {
			map.put("name", fieldName + ".person.name");
			map.put("number", fieldName + ".person.number");
		} else {
			map.put("name", fieldName + '.' + "name");
			map.put("number", fieldName + '.' + "number");
		}

		return map;
	}

	/**
	 * 判断当前字段是否为人员字段
	 *
	 * @param fieldName 字段
	 * @param allFields
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static boolean isHRPersonField(String fieldName, Map<String, IDataEntityProperty> allFields) {
		// True only when the named field exists and implements IQueryProp; an unknown field name
		// gives false.
		IDataEntityProperty property = allFields.get(fieldName);
		if (property instanceof IQueryProp) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 获取主实体及其分录中基础资料字段的附加属性
	 *
	 * @param mainEntityId
	 *            主实体的id
	 * @return key-基础资料字段名 ; value-该字段选中的附加属性集合
	 */
	public static Map<String, Set<String>> getAllRefBdSelectedAtrr(String mainEntityId) {
		// Scans the header properties and, one level down, the properties of each entry; nested
		// sub-entries are not visited. Each basedata field with a non-empty extension list maps to
		// its comma-separated attributes as a set.
		Map<String, Set<String>> map = Maps.newHashMapWithExpectedSize(16);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
		entityType.getProperties().forEach(prop -> {
			if (prop instanceof IBasedataField) {
				String bdSelectedAtrrStr = getBdSelectedAtrrStr(prop);
				if (StringUtils.isNotEmpty(bdSelectedAtrrStr)) {
					// A field name seen again, for example the same basedata key in two entries,
					// replaces the earlier set.
					map.put(prop.getName(),
							Arrays.stream(bdSelectedAtrrStr.split(",")).collect(Collectors.toSet()));
				}
			} else if (prop instanceof EntryProp) {
				EntryProp entryProp = (EntryProp) prop;
				entryProp.getDynamicCollectionItemPropertyType().getProperties().forEach(prop2 -> {
					if (prop2 instanceof IBasedataField) {
						String bdSelectedAtrrStr = getBdSelectedAtrrStr(prop2);
						if (StringUtils.isNotEmpty(bdSelectedAtrrStr)) {
							map.put(prop2.getName(), Arrays.stream(bdSelectedAtrrStr.split(","))
									.collect(Collectors.toSet()));
						}
					}
				});
			}
		});

		return map;
	}

	private static String getBdSelectedAtrrStr(IDataEntityProperty prop) {
		// The referenced type's extend name holds the base entity id plus a bracketed attribute
		// list; stripping the id and brackets leaves the list, e.g. bd_x[a,b] with base id bd_x
		// gives a,b.
		if (prop instanceof BasedataProp) {
			BasedataProp bdpro = (BasedataProp) prop;
			DynamicObjectType dynamicComplexPropertyType = bdpro.getDynamicComplexPropertyType();
			RefEntityType ref = (RefEntityType) dynamicComplexPropertyType;
			String extendName = ref.getExtendName();
			String replace = extendName.replace(bdpro.getBaseEntityId(), "").replace("[", "").replace("]", "");
			return replace;
		}

		if (prop instanceof MulBasedataProp) {

		}
		// Any property that is not a BasedataProp yields the empty string, which callers treat as
		// no selected attributes.
		return "";
	}

	/**
	 * 动态创建页面实例
	 *
	 * @param pageId
	 * @return
	 */
	public static IFormView initFormView(String pageId) {
		// Marks the current session as being on a request thread before fetching the view.
		SessionManager.getCurrent().setRequestThread(true);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		// Registers the controller's listeners so the returned view runs its plugins;
		// getViewNoPlugin below skips this.
		IFormController srv = (IFormController) view.getService(IFormController.class);
		srv.registerListener();
		return view;
	}

	/**
	 * 获取当前页面实例
	 *
	 * @param pageId
	 * @return
	 */
	public static IFormView getViewNoPlugin(String pageId) {
		// Returns the session's view for pageId without loading plugins.
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
		return view;
	}

	/**
	 * 同步请求的traceid
	 *
	 * @param sourceRc 哪个请求线程的
	 */
	public static void syncRequestTraceId(Object sourceRc) {
		// sourceRc must be a RequestContext, usually captured on the calling thread; the worker
		// thread's own context takes its trace id and is then rebound to the thread.
		RequestContext.get().setTraceId(((RequestContext) sourceRc).getTraceId());
		RequestContextThreadBinder.bind(RequestContext.get());
	}

	/**
	 * 获取恢复页面所需的参数
	 *
	 * @param pageId
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, Object> getRecoveryViewParams(String pageId) {
		// Serialises the page cache twice: its entries under cacheMap and the cache object itself
		// under pageJson; recoveryView takes both back.
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
		IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
		map.put("cacheMap", JSONObject.toJSONString(pageCache.getAll()));
		map.put("pageJson", JSONObject.toJSONString(pageCache));
		return map;
	}

	/**
	 * 恢复页面
	 *
	 * @param pageJson 页面缓存数据
	 * @param cacheMap 页面缓存数据
	 */
	@ExcludeFromJacocoGeneratedReport
	public static IFormView recoveryView(String pageJson, Map<String, String> cacheMap) {

		// Rebuilds the page cache from pageJson, then layers the saved entries on top of it.
		PageCache newcache = JSONObject.parseObject(pageJson, PageCache.class);

		newcache.put(cacheMap);

		Map<String, String> all = newcache.getAll();

		// The form show parameter must be stored in the cache under the simple class name of
		// FormShowParameter, as the form runtime does; if it is absent the parse below has nothing
		// to read.
		String parameter = all.get(FormShowParameter.class.getSimpleName());

		FormShowParameter formShowParameter = FormShowParameter.fromJsonString(parameter);
		// endInit runs before the view is created, and the restored cache is attached as the
		// IPageCache service before initialize, so initialisation reads the restored entries.
		formShowParameter.endInit();

		IFormView view = formShowParameter.createView();
		view.addService(IPageCache.class, newcache);
		view.initialize(formShowParameter);

		return view;
	}

	/**
	 * 销毁页面
	 *
	 * @param view
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static boolean releaseView(IFormView view) {
		// Wraps the view in a new controller and releases it; any Throwable is logged and reported
		// as false instead of being thrown.
		try {
			FormController controller = new FormController(view);
			controller.release(null);
			return true;
		} catch (Throwable e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * 销毁线程池
	 *
	 * @param pool
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	@ExcludeFromJacocoGeneratedReport
	public static void shutdownNowThreadPool(ThreadPool pool) throws NoSuchFieldException, IllegalAccessException {
		// A null pool is a no-op; any other pool must be a ThreadPoolImpl.
		if (pool == null) {
			return;
		}
		ThreadPoolImpl impl = (ThreadPoolImpl) pool;
		// Reads the private executor field es by reflection and calls shutdownNow on it, which
		// interrupts running tasks and drops queued ones.
		Field field = impl.getClass().getDeclaredField("es");
		ReflectionUtils.makeAccessible(field);
		ExecutorService ex = (ExecutorService) field.get(impl);
		ex.shutdownNow();
	}

	/**
	 * 将集合拆成n个集合
	 *
	 * @param source
	 * @param n
	 * @return
	 */
	public static <T> List<List<T>> averageAssign(List<T> source, int n) {
		// Splits source into n consecutive sub-lists whose sizes differ by at most one, the larger
		// ones first. n must be positive: zero throws ArithmeticException from the modulo.
		List<List<T>> result = new LinkedList<>();
		// The first remainder sub-lists get one extra item and each shifts later starts by offset,
		// e.g. 10 items with n 3 give ranges 0-4, 4-7 and 7-10, sizes 4, 3 and 3.
		int remainder = source.size() % n;
		int number = source.size() / n;
		int offset = 0;
		List<T> value;
		for (int i = 0; i < n; i++) {
			if (remainder > 0) {
				// subList returns views backed by source, so later structural changes to source
				// invalidate every returned part; when n exceeds the size, the trailing parts are
				// empty, e.g. 2 items with n 3 give sizes 1, 1, 0.
				value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
				remainder--;
				offset++;
			} else {
				value = source.subList(i * number + offset, (i + 1) * number + offset);
			}
			result.add(value);
		}
		return result;
	}

	/**
	 * Reaches the JDK ThreadPoolExecutor behind a named platform pool by reflection, going from
	 * the pool map to the pool's es field to that executor's delegateService field. Returns null
	 * when the name is unknown; any reflection or cast failure is logged and also yields null.
	 */
	private static ThreadPoolExecutor getThreadPoolExecutor(String name) {
		try {

			Field poolMap = ThreadPools.class.getDeclaredField("poolMap");
			ReflectionUtils.makeAccessible(poolMap);

			// poolMap is read through a new ThreadPools instance; the value is cast to a
			// name-to-pool map.
			Map<String, ThreadPool> pools = (Map<String, ThreadPool>) poolMap.get(ThreadPools.class.newInstance());
			ThreadPoolImpl pool = (ThreadPoolImpl) pools.get(name);
			if (pool == null) {
				return null;
			}

			Field esf = pool.getClass().getDeclaredField("es");
			ReflectionUtils.makeAccessible(esf);
			ExecutorService espol = (ExecutorService) esf.get(pool);

			Field del = espol.getClass().getDeclaredField("delegateService");
			ReflectionUtils.makeAccessible(del);

			ThreadPoolExecutor tpe = (ThreadPoolExecutor) del.get(espol);

			return tpe;

		} catch (Throwable e) {
			logger.error(e);
		}

		return null;
	}

	public static Map<String, Integer> getThreadPoolKeyInfo(String name) {
		// Reports queued-task count and active-thread count for the named pool; an empty map means
		// the executor could not be reached.
		Map<String, Integer> map = Maps.newHashMapWithExpectedSize(2);
		ThreadPoolExecutor pool = getThreadPoolExecutor(name);
		if (pool == null) {
			return map;
		}
		map.put("queue", pool.getQueue().size());
		map.put("activeCount", pool.getActiveCount());
		return map;
	}

	/**
	 * 使用最新的导入导出中心的路由ID
	 *
	 * @param serviceAppId
	 * @return
	 */
	public static String getRouteAppId(String serviceAppId) {

		// 优先使用导入导出中心
		String routeAppId = ServiceLookup.hasDeployedAppId("imp-exp") ? "imp-exp" : serviceAppId;

		// The caller's own app id is returned only when no imp-exp deployment is found.
		return routeAppId;
	}

	/**
	 * 给容器放行访问文件
	 *
	 * @param url
	 * @param entityNum
	 * @param appId
	 */
	@ExcludeFromJacocoGeneratedReport
	public static void addUrlPermitData(String url, String entityNum, String appId) {
		// Stores the entity number and app id, as JSON, in the distributed cache under
		// TempFileCheckId: plus the url's id parameter, with a timeout of 7200.
		DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
		// Only the id query parameter of url is used, as the temporary file id in the key.
		String tempFileId = UrlUtil.getParam(url, "id");
		// 放行容器
		Map<String, Object> refEntitiyMap = new HashMap<>(2);
		refEntitiyMap.put("entityNum", entityNum);
		refEntitiyMap.put("appId", appId);
		redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
	}

	/**
	 * 反转map
	 *
	 * @param sourceMap
	 * @return
	 */
	public static Map<String, String> reversalMap(Map<String, String> sourceMap) {
		// Swaps keys and values; when several keys share a value, the one iterated last wins, so
		// with an unordered source map which key survives is not fixed.
		Map<String, String> entitySheetMap = Maps.newHashMapWithExpectedSize(sourceMap.size());
		Iterator<Map.Entry<String, String>> iterator = sourceMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			entitySheetMap.put(next.getValue(), next.getKey());
		}
		return entitySheetMap;
	}

	/**
	 * @param tpl 导入模板
	 * @return 所有实体的number集合，主实体在第一个位置
	 */
	public static List<String> getTplAllEntitys(DynamicObject tpl) {
		// A null template gives an empty list; otherwise the main entity id comes first, followed
		// by each related entity id in entityrelation order.
		List<String> list = new LinkedList<>();

		if (tpl == null) {
			return list;
		}
		String mainid = tpl.getString("entity.id");
		list.add(mainid);
		DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
		for (DynamicObject child : entityrelation) {
			String childId = child.getString("rentity.id");
			list.add(childId);
		}
		return list;
	}

	public static Map<String, String> samplingCpuMem() {
		// Returns two compact strings: memory as us:<used physical MB>M,uh:<used heap MB>M and cpu
		// as s:<system %>%,p:<process %>%.
		Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
		OperatingSystemMXBean operatingSystemMXBean =
				(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Used physical memory is total minus free, converted to whole megabytes by integer
		// division.
		long usedPhysicalMemorySize =
				operatingSystemMXBean.getTotalPhysicalMemorySize() - operatingSystemMXBean.getFreePhysicalMemorySize();
		StringBuilder builder = new StringBuilder();
		builder.append("us:").append(usedPhysicalMemorySize / 1024L / 1024L);
		builder.append("M,uh:").append(heapMemoryUsage.getUsed() / 1024L / 1024L);
		builder.append("M");
		map.put("memory", builder.toString());
		double systemCpuLoad = operatingSystemMXBean.getSystemCpuLoad();
		double processCpuLoad = operatingSystemMXBean.getProcessCpuLoad();
		builder = new StringBuilder();
		// Loads are fractions scaled to percent and printed without decimals, e.g. 0.456 prints as
		// 46.
		builder.append("s:").append(String.format("%.0f", systemCpuLoad * 100));
		builder.append("%,p:").append(String.format("%.0f", processCpuLoad * 100));
		builder.append("%");
		map.put("cpu", builder.toString());
		return map;
	}

	public static String getMemoryConfig() {
		// Describes capacity rather than usage: total physical memory and maximum heap, both in
		// whole megabytes.
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
		OperatingSystemMXBean operatingSystemMXBean =
				(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		long totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();

		StringBuilder builder = new StringBuilder();
		builder.append("totalPhysicalMemorySize:").append(totalPhysicalMemorySize / 1024L / 1024L);
		builder.append("M,heapMemoryMaxSize:").append(heapMemoryUsage.getMax() / 1024L / 1024L);
		builder.append("M");
		return builder.toString();
	}

	/**
	 * 获取数据初始化的过滤筛选条件
	 *
	 * @param billFormId 单据标识
	 * @return 初始化状态的过滤条件，没有则返回null
	 */
	public static QFilter getDataInitQFilter(String billFormId) {
		// Returns the first decision reached while walking the bill's fields: meeting
		// initdatasource, initstatus or initbatch without a database alias gives null at once;
		// meeting initstatus with an alias gives the filter initstatus = 2. Which of these comes
		// first follows the field map's iteration order, and no matching field gives null.
		Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(billFormId).getAllFields();
		for (IDataEntityProperty toPro : allFields.values()) {
			if (HRStringUtils.equals(toPro.getName(),
					"initdatasource") || HRStringUtils.equals(toPro.getName(),
							"initstatus") || HRStringUtils.equals(toPro.getName(), "initbatch")) {
				// A field with no alias is not stored in the database, so no filter can be built
				// on it.
				if (HRStringUtils.isEmpty(toPro.getAlias())) {
					return null;
				} else if (HRStringUtils.equals(toPro.getName(), "initstatus")) {
					QFilter statusFilter = new QFilter("initstatus", "=", "2");
					return statusFilter;
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param trueProgress 真实进度
	 * @param trueTimeRemaining 真实剩余时间
	 * @param finishedBillCount 已导入单据数
	 * @param totalBillCount 总单据数
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, Integer> getVirtualProcess(int trueProgress, int trueTimeRemaining, float finishedBillCount, int totalBillCount) {
		// Clamps the real values for display: progress is raised to at least 90, remaining time is
		// capped at 3000, and the finished count is raised to at least 90% of the total.
		Map<String, Integer> result = Maps.newHashMapWithExpectedSize(4);
		
		result.put("progress", trueProgress >= 90 ? trueProgress : 90);
		result.put("timeRemaining", trueTimeRemaining < 3000 ? trueTimeRemaining : 3000);
	
		if (finishedBillCount > 0 && totalBillCount > 0) {
			// E.g. total 200 and finished 150 give a virtual count of 180, reported as 180; the
			// finishedBillCount key is present only when both counts are positive.
			float virtualFinishedBillCount = totalBillCount * 0.9f;
			result.put("finishedBillCount", finishedBillCount >= virtualFinishedBillCount ? (int)finishedBillCount : (int)virtualFinishedBillCount);
		}
		
		return result;
	}

	/**
	 * 初始化全字段是基础资料的F7查询字段和数据
	 *
	 * @param tpl
	 * @return
	 */
	public static Map<String, Map<String, Map<String, Object>>> initEntityF7MainPropName(DynamicObject tpl) {
		// Keys getEntityBdMainProp results by entity id, for the main entity and each related
		// entity; tpl must not be null, and an empty main entity id gives an empty map.
		String mainid = tpl.getString("entity.id");
		if (StringUtils.isEmpty(mainid)) {
			return Maps.newHashMapWithExpectedSize(1);
		}

		DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
		Map<String, Map<String, Map<String, Object>>> map =
				Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
		map.put(mainid, MethodUtil.getEntityBdMainProp(mainid));
		for (DynamicObject child : entityrelation) {
			String childId = child.getString("rentity.id");
			map.put(childId, MethodUtil.getEntityBdMainProp(childId));
		}

		return map;
	}

	public static String getLevelOneKey(String key) {
		// Returns the first dot-separated segment, e.g. org.name gives org; when the split yields
		// nothing, the key is logged and returned unchanged.
		String[] split = StringUtils.split(key, true, new char[] {'.'});
		if (split == null || split.length == 0) {
			logger.info("MethodUtil.getLevelOneKey_null:{}", key);
			return key;
		} else {
			return split[0];
		}
	}

	/**
	 * 获取字段最后面的key
	 * 
	 * @param key
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static String getLastKey(String key) {
		// Returns the last dot-separated segment, e.g. a.b.c gives c.
		String[] split = StringUtils.split(key, true, new char[] {'.'});
		return split[split.length - 1];
	}

	/**
	 * 过滤实体里面不存在的字段
	 *
	 * @param selectFields 模板全字段
	 * @param baseDataEntityNum 模板实体
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Set<String> filterNotExistField(Set<String> selectFields, String baseDataEntityNum) {
		// Keeps only the dotted field paths that canAddField resolves against the entity's
		// metadata; each path starts its walk with a fresh counter at 0.
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(baseDataEntityNum);

		Set<String> newSelectFields = new HashSet<>(selectFields.size());
		selectFields.forEach(field -> {
			String[] split = HRStringUtils.split(field, ".");
			if (canAddField(split, mainType, new AtomicInteger(0))) {
				newSelectFields.add(field);
			}
		});

		return newSelectFields;
	}

	/**
	 * Walks a split field path one segment at a time; count is the index of the segment being
	 * checked and is shared across the recursive calls. Every path up to the first non-basedata
	 * segment must name an existing property with a database alias.
	 */
	private static boolean canAddField(String[] split, MainEntityType mainType, AtomicInteger count) {
		// Every segment has been consumed, e.g. org.name after org and then name on the org type.
		if (count.get() >= split.length) {
			return true;
		}
		IDataEntityProperty property = mainType.getProperties().get(split[count.get()]);
		if (property != null && StringUtils.isNotEmpty(property.getAlias())) {

			if (property instanceof IBasedataField) {
				// A basedata segment moves the walk into the referenced basedata type for the next
				// segment.
				BasedataEntityType bdtype = (BasedataEntityType) ((IBasedataField) property).getComplexType();

				count.getAndIncrement();

				return canAddField(split, bdtype, count);
			} else {
				// A stored non-basedata segment ends the walk as a success even if segments remain
				// after it, e.g. remark.x passes when remark has an alias.
				return true;
			}

		} else {
			return false;
		}
	}

	/**
	 * 构建 sheet命名
	 * 
	 * @param sourceName sheet原始名称
	 * @param newName sheet新名称
	 * @param index 命名次数
	 * @return
	 */
	public static String checkSheetRepeatName(String sourceName, String newName, int index, SXSSFWorkbook wb) {
		// Returns the first name not already used by a sheet, trying newName and then
		// sourceName(1), sourceName(2) and so on: with index 0 and A and A(1) taken, the calls
		// check A, then A(1), then return A(2).
		index++;
		SXSSFSheet sheet = wb.getSheet(newName);
		if (sheet != null) {
			newName = sourceName + "(" + index + ")";
			return checkSheetRepeatName(sourceName, newName, index, wb);
		}
		return newName;
	}

	/**
	 * 打印过滤条件
	 * 
	 * @param qFilters
	 */
	public static void printQfilters(QFilter[] qFilters, String key) {
		// Logs the non-empty filters joined by semicolons, together with the array length; a null
		// array logs nothing.
		if (qFilters == null) {
			return;
		}
		StringBuilder logqf = new StringBuilder();
		for (QFilter qf : qFilters) {
			if (!ObjectUtils.isEmpty(qf)) {
				logqf.append(qf).append(";");
			}
		}

		// Strings over 500 characters are shortened to the first 400 and the last 100 around an
		// ellipsis, so the log line stays bounded.
		if (logqf.length() > 500) {
			String start = logqf.substring(0, 400);
			String end = logqf.substring(logqf.length() - 100, logqf.length());
			logger.info(key + " count:{},filter:{}", qFilters.length, start + "..." + end);
		} else {
			logger.info(key + " count:{},filter:{}", qFilters.length, logqf.toString());
		}

	}

	public static <E> List<E> arrayToList(E[] array) {
		// A null or empty array gives null rather than an empty list; otherwise a new ArrayList in
		// array order.
		if (ObjectUtils.isEmpty(array)) {
			return null;
		}
		List<E> transferedList = new ArrayList<>(array.length);
		Arrays.stream(array).forEach(arr -> {
			transferedList.add(arr);
		});
		return transferedList;
	}

	/**
	 * Hashes the string with SHA-256 and packs the first 8 digest bytes into a long; the text is
	 * encoded with the platform default charset, so the same text can hash differently under
	 * another default.
	 */
	public static long get64BitHash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hashBytes = md.digest(input.getBytes());

			// 取前 8 字节并转换为 unsigned long
			byte[] firstEightBytes = new byte[8];
			System.arraycopy(hashBytes, 0, firstEightBytes, 0, 8);
			return toUnsignedLong(firstEightBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Big-endian packing: each step shifts left 8 bits and ORs in the next byte masked to 0-255,
	 * e.g. bytes 01 02 … 08 give 0x0102030405060708. A set top bit makes the Java long negative,
	 * though the bits are unchanged.
	 */
	private static long toUnsignedLong(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8);
			value |= (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * 获取字段的F7查询显示字段（含编码和名称），按照F7字段进行排序
	 * 
	 * @param baseDataId
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, String> getSortF7fields(String baseDataId) {
		// Returns F7 lookup columns as field path to display label, ordered with number first,
		// then name, then the rest in metadata order.
		Map<String, String> metaF7fields = new LinkedHashMap<>(16);
		MainEntityType type = EntityMetadataCache.getDataEntityType(baseDataId);
		Map<String, IDataEntityProperty> allFields = type.getAllFields();
		
		// Query entity types skip form metadata and return just the number and name entries.
		if (type instanceof QueryEntityType) {
			Map<String, String> sortF7fields = new LinkedHashMap<>(2);
			// The two person query entities use person.number and person.name with fixed localized
			// labels; other query types use their own number and name properties' display names.
			if ("hrpi_depempf7query".equals(baseDataId) || "hrpi_employeef7query".equals(baseDataId)) {

				sortF7fields.put("person.number",
						ResManager.loadKDString("工号", HiesCommonRes.MethodUtil_0.resId(), "hrmp-hies-common"));
				sortF7fields.put("person.name",
						ResManager.loadKDString("姓名", HiesCommonRes.MethodUtil_1.resId(), "hrmp-hies-common"));
			} else {
				sortF7fields.put("number",
						allFields.get(((QueryEntityType) type).getNumberProperty()).getDisplayName().getLocaleValue());
				sortF7fields.put("name",
						allFields.get(((QueryEntityType) type).getNameProperty()).getDisplayName().getLocaleValue());
			}
			return sortF7fields;
		} else {
			String entityNumber = baseDataId;
			// Other types read their saved form metadata by number; each basedata form item's list
			// metadata supplies the columns.
			String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
			FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);

			metadata.getItems().forEach(item -> {
				if (item instanceof BasedataFormAp) {
					BasedataFormAp basedataFormAp = (BasedataFormAp) item;
					FormMetadata listMeta = basedataFormAp.getListMeta();
					if (listMeta == null) {
						return;
					}

					listMeta.getItems().forEach(listItem -> {
						if (listItem instanceof ListColumnAp) {
							ListColumnAp listColumnAp = (ListColumnAp) listItem;

							String listFieldId = listColumnAp.getListFieldId();
							// 跳过序号列
							if ("fseq".equals(listFieldId)) {
								return;
							}

							String visibles = listColumnAp.getVisible();
							// Only columns whose visible list contains lookup are taken, i.e.
							// those shown in the F7 lookup.
							if (!StringUtils.isBlank(visibles) && Arrays.asList(visibles.split(","))
									.contains("lookup")) {
								IDataEntityProperty property = allFields.get(listFieldId);

								// A column id absent from the fields is treated as a dotted
								// reference such as company.name, and the part before the first
								// dot must be a field.
								if (ObjectUtils.isEmpty(property)) {
									// 带.的关联属性字段，取.前面的字段，比如 公司-company.name
									property = allFields.get(listFieldId.substring(0, listFieldId.indexOf('.')));
									// Columns backed by entry fields, and fields without a
									// database alias, are left out.
									if (ObjectUtils.isEmpty(property) || property.getParent() instanceof EntryType) {
										return;
									} else {
										if (!ObjectUtils.isEmpty(property)
												&& StringUtils.isNotEmpty(property.getAlias())) {
											metaF7fields.put(listFieldId, listColumnAp.getName().getLocaleValue());
										}
									}
								} else {
									if (property.getParent() instanceof EntryType) {
										return;
									} else {
										if (StringUtils.isNotEmpty(property.getAlias())) {
											metaF7fields.put(listFieldId, listColumnAp.getName().getLocaleValue());
										}
									}
								}
							}
						}
					});
				}
			});
			// Reorders the collected columns: number and name go first when present, and the rest
			// follow in their collected order.
			Map<String, String> sortF7fields = new LinkedHashMap<>(metaF7fields.size());
			Set<String> keySet = metaF7fields.keySet();
			if (keySet.contains("number")) {
				sortF7fields.put("number", metaF7fields.get("number"));
			}
			if (keySet.contains("name")) {
				sortF7fields.put("name", metaF7fields.get("name"));
			}

			metaF7fields.entrySet().removeIf(item -> {
				return "number".equals(item.getKey()) || "name".equals(item.getKey());
			});

			sortF7fields.putAll(metaF7fields);
			return sortF7fields;
		}

	}

	/**
	 * 将多个多基础资料组合中选中的字段转化为指定顺序的名称
	 * 
	 * @param entityNum
	 * @param baseDataId
	 * @param selectFieldValues
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static String tranSortF7fieldNames(String entityNum, String baseDataId, String selectFieldValues) {
		// For an item-class field, selectFieldValues is JSON mapping each base entity id to a
		// comma list of field paths; the result is each entity's display name, a full-width colon
		// and its column labels joined by full-width semicolons, with entities separated and ended
		// by a full-width full stop.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
		IDataEntityProperty property = entityType.getAllFields().get(baseDataId);
		if (property instanceof ItemClassProp) {
			try {
				Map<String, String> selectFieldMap = JSON.parseObject(selectFieldValues,
								new TypeReference<LinkedHashMap<String, String>>() {}, new Feature[0]);

				List<String> selectFieldNames = new ArrayList<>(selectFieldMap.size());
				for (Map.Entry<String, String> entry : selectFieldMap.entrySet()) {
					String baseEntityId = entry.getKey();
					MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);

					Map<String, String> sortF7fields = getSortF7fields(baseEntityId);
					// Each path is turned into its label through getSortF7fields of that base
					// entity; a path with no column gives null.
					List<String> entrySelectFieldNames =
							Arrays.stream(entry.getValue().split(",")).map(sortF7fields::get)
									.collect(Collectors.toList());

					selectFieldNames.add(baseEntityType.getDisplayName().getLocaleValue().concat("：")
							.concat(Joiner.on("；").join(entrySelectFieldNames)));
				}
				String sign = "。";
				return String.join(sign, selectFieldNames).concat(sign);
			} catch (Exception ex) {
				// Any failure, such as text that is not JSON, falls back to the plain comma-list
				// form below.
				return tranSortF7fieldNames(selectFieldValues, property);
			}
		} else {
			return tranSortF7fieldNames(selectFieldValues, property);
		}
	}

	/**
	 * Treats the property as a multi-basedata or single basedata field, reads its base entity, and
	 * joins the labels of the comma-separated paths with full-width semicolons in the given order.
	 */
	private static String tranSortF7fieldNames(String selectFieldValues, IDataEntityProperty property) {
		String baseEntityId;
		if (property instanceof MulBasedataProp) {
			baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
		} else {
			baseEntityId = ((BasedataProp) property).getBaseEntityId();
		}

		Map<String, String> sortF7fields = getSortF7fields(baseEntityId);
		List<String> selectFieldNames = Arrays.stream(selectFieldValues.split(",")).map(sortF7fields::get)
				.collect(Collectors.toList());
		return Joiner.on("；").join(selectFieldNames);
	}

	/**
	 * 获取F7查询的排序的过滤字段
	 * 
	 * @param baseDataId
	 * @return
	 */
	public static List<String> getSortF7OrderBys(String baseDataId) {
		// Collects order-by clauses of the form field plus space plus order value, such as number
		// ASC, from F7 lookup columns that have a sort set. Query types read the form metadata of
		// their main entity.
		List<String> sortF7OrderBys = new ArrayList<>(8);
		MainEntityType type = EntityMetadataCache.getDataEntityType(baseDataId);
		Map<String, IDataEntityProperty> allFields = type.getAllFields();
		String entityNumber;
		if (type instanceof QueryEntityType) {
			entityNumber = ((QueryEntityType) type).getMainEntityType().getName();
		} else {
			entityNumber = baseDataId;
		}
		String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
		FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);

		metadata.getItems().forEach(item -> {
			if (item instanceof BasedataFormAp) {
				BasedataFormAp basedataFormAp = (BasedataFormAp) item;
				FormMetadata listMeta = basedataFormAp.getListMeta();
				if (listMeta == null) {
					return;
				}
				listMeta.getItems().forEach(listItem -> {
					if (listItem instanceof ListColumnAp) {
						ListColumnAp listColumnAp = (ListColumnAp) listItem;

						String listFieldId = listColumnAp.getListFieldId();
						// 跳过序号列
						if ("fseq".equals(listFieldId)) {
							return;
						}

						String visibles = listColumnAp.getVisible();
						if (!StringUtils.isBlank(visibles)
								&& Arrays.asList(visibles.split(",")).contains("lookup")) {
							IDataEntityProperty property = allFields.get(listFieldId);

							// Dotted reference columns are not in the field map, so they are kept
							// without the alias check applied below.
							if (ObjectUtils.isEmpty(property)) {// 带.的关联属性字段
								String order = listColumnAp.getOrder();
								if (!SortType.NotOrder.name().equals(order)) {// 有排序的字段
									sortF7OrderBys.add(listFieldId.concat(" ").concat(order));
								}
							} else {
								// Plain fields must be stored (non-empty alias) before their sort
								// is used.
								if (StringUtils.isNotEmpty(property.getAlias())) {
									String order = listColumnAp.getOrder();
									if (!SortType.NotOrder.name().equals(order)) {// 有排序的字段
										sortF7OrderBys.add(listFieldId.concat(" ").concat(order));
									}
								}
							}
						}
					}
				});
			}
		});

		return sortF7OrderBys;
	}

	public static QFilter getF7BdCondQFilter(String entityName, IDataEntityProperty prop) {
		// Reads the basedata filter configured on this field of entityName; when none or an empty
		// one is configured, the result is null.
		FilterCondition filterCondition =
				EntityMetadataCache.getBaseDataFieldFilterMeta(entityName, prop.getName());
		if (ObjectUtils.isEmpty(filterCondition) || ObjectUtils.isEmpty(filterCondition.getFilter())) {
			return null;
		}

		String baseEntityId;
		// A bill reference filters on its bill entity; any other property must be a basedata
		// field.
		if(prop instanceof RefBillProp)
		{
			baseEntityId = ((RefBillProp)prop).getBillEntityId();
		}
		else
		{
			baseEntityId = ((IBasedataField)prop).getBaseEntityId();
		}

		// The filter is built against the referenced entity's metadata with basedata id parsing
		// turned on, then logged before being returned.
		FilterBuilderParameter filterBuilderParameter = new FilterBuilderParameter(
				EntityMetadataCache.getDataEntityType(baseEntityId), filterCondition)
						.setNeedParseBaseDataIds(true);
		FilterBuilder filterBuilder = new FilterBuilder(filterBuilderParameter);
		filterBuilder.buildFilter();
		QFilter filterConditionQFilter = filterBuilder.getQFilter();
		MethodUtil.printQfilters(new QFilter[] {filterConditionQFilter}, "getF7BdCondQFilter_" + baseEntityId + "_filter");
		return filterConditionQFilter;
	}

	/**
	 * 获取所有值属性字段与类别属性字段映射
	 * 
	 * @param baseDataId 基础资料实体
	 * @return 值属性字段与类别属性字段的映射Map
	 */
	public static Map<String, String> itemClassPropMapTypes(String baseDataId) {
		// Maps each item-class value field to the name of the type field that selects its basedata
		// type.
		Map<String, String> map = new HashMap<>(8);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(baseDataId);
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
		for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
			IDataEntityProperty property = entry.getValue();
			if (property instanceof ItemClassProp) {
				String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
				map.put(entry.getKey(), typePropFieldNumber);
			}
		}
		return map;
	}

	/**
	 * 获取所有类别属性字段与值属性字段id的映射
	 * 
	 * @param baseDataId 基础资料实体
	 * @return 类别属性字段与值属性字段的映射Map
	 */
	public static Map<String, Set<String>> itemClassTypePropMapProps(String baseDataId) {
		// Inverts itemClassPropMapTypes into type field to set of value fields, e.g. a to t and b
		// to t give t to {a, b}.
		Map<String, String> itemClassPropMapTypes = itemClassPropMapTypes(baseDataId);
		return itemClassPropMapTypes.entrySet()
				.stream()
				.collect(Collectors.groupingBy(Map.Entry::getValue,
						Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));
	}

	/**
	 * 获取表格字段
	 *
	 * 规则如下： 最多三级 如果有一级，一定在整个表格的最上层 level=1 当有一级的时候，第二级有可能是表格内容(不用标识)，有可能是坐标组分组信息(标识列名)。 如果有二级表格，所有字段有分组项目
	 * level=2 如果没有二级，说明这个字段不是表格里面的 如果有三级表格，表格内容的前一层是分组信息(标识列名)，前两行是空白 level=3
	 * 
	 * @param baseDataId
	 * @return
	 */
	public static Map<String, MultiLevelHeaderBO> getEntryFields(String baseDataId, String entryKey) {
		// Looks up the entry control whose key equals entryKey in the form metadata and collects
		// its columns and column groups; a missing control or empty metadata gives an empty map.
		MainEntityType type = EntityMetadataCache.getDataEntityType(baseDataId);
		Map<String, IDataEntityProperty> allFields = type.getAllFields();
		String entityNumber;
		if (type instanceof QueryEntityType) {
			entityNumber = ((QueryEntityType) type).getMainEntityType().getName();
		} else {
			entityNumber = baseDataId;
		}

		String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
		FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
		List<ControlAp<?>> items = metadata.getItems();
		if (CollectionUtils.isEmpty(items)) {
			return new LinkedHashMap<>(0);
		}

		// findFirst takes the first matching entry control in item order.
		Optional<ControlAp<?>> entryApOptional = items.stream()
				.filter(item -> {
					return item instanceof EntryAp
							&& entryKey.equals(
							item.getKey());
				}).findFirst();
		if (!entryApOptional.isPresent()) {
			return new LinkedHashMap<>(0);
		}

		Map<String, MultiLevelHeaderBO> entryFields = new LinkedHashMap<>(8);
		// Starts at level 1 with an empty parent title; false means items must sit directly under
		// the entry control. Insertion order of the result map is the left-to-right column order
		// later used by parseTableLayout.
		getEntryFields(entryFields, entryKey,entryApOptional.get().getId(), allFields, items, 1, "", false/*是否是分组项*/);

		return entryFields;

	}

	/**
	 * 递归获取分录表格的字段及坐标组
	 * 
	 * @param entryFields 最终数据集合
	 * @param entryId 表单分录id
	 * @param allFields 表格所有的字段
	 * @param items 项目集
	 * @param level 层级
	 * @param parentTableName 上层标题名称
	 */
	private static void getEntryFields(Map<String, MultiLevelHeaderBO> entryFields, String entryKey, String entryId,
			Map<String, IDataEntityProperty> allFields, List<ControlAp<?>> items, int level, String parentTableName, boolean isGroupField) {
		// Recursive walk: fields become header entries at the current level; groups become
		// table-flagged entries and their children are walked one level deeper. Entries are keyed
		// by field key or group id, so a repeated key overwrites.
		if (CollectionUtils.isEmpty(items)) {
			return;
		}

		items.forEach(item -> {
			if (item instanceof EntryFieldAp) {
				EntryFieldAp entryFieldAp = (EntryFieldAp) item;

				String fieldId = entryFieldAp.getKey();
				IDataEntityProperty property = allFields.get(fieldId);

				if (ObjectUtils.isEmpty(property)) {
					return;
				}
				// Only stored fields that belong to the requested entry are kept; a property with
				// no alias, or one whose parent entity is another entry, is skipped.
				if (StringUtils.isNotEmpty(property.getAlias())) {

					String curEntryKey = property.getParent().getName();
					if (!entryKey.equals(curEntryKey)) {
						return;
					}
					
					// The form's flat item list also contains fields that belong to groups; at the
					// top level only items parented by the entry control itself pass, so grouped
					// fields are recorded only through their group's recursion.
					String parentId = entryFieldAp.getParentId();
					
					//父键不一样也不是坐标组分组的项，就直接跳过
					if (!isGroupField && !entryId.equals(parentId)) {
						return;
					}

					// Records the level, display name, the enclosing group's title and the parent
					// control id, which buildEntryFields later groups by.
					MultiLevelHeaderBO multiLevelHeaderBO =
							new MultiLevelHeaderBO(level, fieldId, property.getDisplayName().getLocaleValue(),parentTableName, parentId);

					entryFields.put(fieldId, multiLevelHeaderBO);
				}

			} else if (item instanceof EntryFieldGroupAp) {
				// A group passes the same parent check as a field before it is recorded.
				EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) item;
				String parentId = entryFieldGroupAp.getParentId();
				
				//父键不一样也不是坐标组分组的项，就直接跳过
				if (!isGroupField && !entryId.equals(parentId)) {
					return;
				}
				
				List<ControlAp<?>> innerItems = entryFieldGroupAp.getItems();

				MultiLevelHeaderBO multiLevelHeaderBO = new MultiLevelHeaderBO(level, entryFieldGroupAp.getId(),
						entryFieldGroupAp.getName().getLocaleValue(),parentTableName, parentId);
				multiLevelHeaderBO.setTableFlag(true);// 设置为坐标组
				// Its children are walked with isGroupField true, so the parent-id check is
				// skipped inside groups, and with the group name as parent title.
				entryFields.put(entryFieldGroupAp.getId(), multiLevelHeaderBO);

				// 递归找出这一层的这一组，下面所有的字段
				getEntryFields(entryFields, entryKey,entryId, allFields, innerItems, level + 1,
						entryFieldGroupAp.getName().getLocaleValue(), true);

			}
		});

	}

	/**
	 * 按父级汇总二级、三级表头字段，并为每个表头设置其所在分组的字段集合
	 * 
	 * @param entryKey
	 * @return left-字段标识与表头信息的映射，right-最大层级，也就是总共有多少层表头
	 */
	public static Pair<Map<String, MultiLevelHeaderBO>, Integer> buildEntryFields(String baseDataId, String entryKey,List<String> targetFields) {
		// Returns the header map with each entry's sibling list filled in, paired with the deepest
		// header level; no entry fields give an empty map and level 1.
		Map<String, MultiLevelHeaderBO> entryFields = getEntryFields(baseDataId, entryKey);
		if (MapUtils.isEmpty(entryFields)) {
			return Pair.of(new HashMap<>(0), 1);
		}

		// A non-empty targetFields limits which ids are grouped and count toward the maximum
		// level, but the returned map still holds every header.
		boolean existTargetField = !CollectionUtils.isEmpty(targetFields);
		Map<String/*parentId*/, List<String>> level2groupFields = new HashMap<>(8);
		Map<String/*parentId*/, List<String>> level3groupFields = new HashMap<>(8);
		int maxLevel = 1;
		// Level-2 and level-3 ids are grouped by parent control id in map order; level-1 items
		// only keep maxLevel at its start of 1, and a level deeper than 3 throws.
		for (MultiLevelHeaderBO entryField : entryFields.values()) {
			String id = entryField.getId();
			if (existTargetField && !targetFields.contains(id)) {
				continue;
			}
			
			int level = entryField.getLevel();
			if (level == 2) {
				String parentId = entryField.getParentId();
				List<String> groupFields = level2groupFields.get(parentId);
				if (CollectionUtils.isEmpty(groupFields)) {
					groupFields = new ArrayList<>(8);
					level2groupFields.put(parentId, groupFields);
				}
				groupFields.add(id);
				maxLevel = Math.max(level, maxLevel);
			} else if (level == 3) {
				String parentId = entryField.getParentId();
				List<String> groupFields = level3groupFields.get(parentId);
				if (CollectionUtils.isEmpty(groupFields)) {
					groupFields = new ArrayList<>(8);
					level3groupFields.put(parentId, groupFields);
				}
				groupFields.add(id);
				maxLevel = Math.max(level, maxLevel);
			} else if (level > 3) {
				throw new kd.bos.exception.KDBizException("not suppot level3 headers");
			}
		}

		for (Map.Entry<String, MultiLevelHeaderBO> entry : entryFields.entrySet()) {
			MultiLevelHeaderBO value = entry.getValue();
			String parentId = value.getParentId();
			List<String> level2groupFieldList = level2groupFields.get(parentId);
			// Each header gets the level-2 siblings under its parent, or the level-3 siblings when
			// there are none, or null when the parent groups nothing.
			value.setCurGroupItems(CollectionUtils.isEmpty(level2groupFieldList) ? level3groupFields.get(parentId) : level2groupFieldList);
		}

		return Pair.of(entryFields, maxLevel);
	}

	/**
	 * Assigns zero-based spreadsheet cell ranges to every header from buildEntryFields and returns
	 * that same pair with its entries updated. The three passes must run in order: group spans are
	 * read from child columns set earlier.
	 */
	public static Pair<Map<String, MultiLevelHeaderBO>, Integer> parseTableLayout(String baseDataId, String entryKey,List<String> targetFields) {
		// 获取模板表格列头
		Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair = buildEntryFields(baseDataId, entryKey, targetFields);
		Map<String, MultiLevelHeaderBO> multiLevelHeaderBOMap = multiLevelHeaderBOPair.getLeft();
		int maxLevel = multiLevelHeaderBOPair.getRight();

		// curCol advances one column per field in map order; only the first pass uses its value
		// for positions.
		int curCol = 0;
		Map<String, List<MultiLevelHeaderBO>> tableLayoutMapping = new HashMap<>(8);
		// step1 从左至右定位各层级的非坐标组字段
		for (Map.Entry<String, MultiLevelHeaderBO> entry : multiLevelHeaderBOMap.entrySet()) {
			MultiLevelHeaderBO multiLevelHeaderBO = entry.getValue();
			int level = multiLevelHeaderBO.getLevel();
			boolean isTableFlag = multiLevelHeaderBO.isTableFlag();
			// Pass 1: each plain field takes one column, starts at row level-1 and runs down to
			// the last header row. E.g. maxLevel 2 with field A at level 1 and group G holding B
			// and C at level 2 gives A column 0 rows 0-1, B column 1 row 1, C column 2 row 1.
			if (!isTableFlag) {
				if (level == 1) {
					multiLevelHeaderBO.setFirstRow(0);
				} else if (level == 2) {
					multiLevelHeaderBO.setFirstRow(1);
				} else if (level == 3) {
					multiLevelHeaderBO.setFirstRow(2);
				} else {
					throw new kd.bos.exception.KDBizException("not support 3level tableheader");
				}
				String parentId = multiLevelHeaderBO.getParentId();
				List<MultiLevelHeaderBO> childs = tableLayoutMapping.get(parentId);
				if (CollectionUtils.isEmpty(childs)) {
					childs = new ArrayList<>(8);
				}
				childs.add(multiLevelHeaderBO);
				tableLayoutMapping.put(parentId, childs);
				// Fields end on the bottom header row, so a level-1 field spans every header row.
				multiLevelHeaderBO.setLastRow(maxLevel - 1);
				multiLevelHeaderBO.setFirstCol(curCol);
				multiLevelHeaderBO.setLastCol(curCol);
				curCol++;
			}
		}

		// step2 定位二级坐标组的范围
		for (Map.Entry<String, MultiLevelHeaderBO> entry : multiLevelHeaderBOMap.entrySet()) {
			MultiLevelHeaderBO multiLevelHeaderBO = entry.getValue();
			int level = multiLevelHeaderBO.getLevel();
			boolean isTableFlag = multiLevelHeaderBO.isTableFlag();
			// Pass 2: a level-2 group occupies row 1 and spans from its first level-3 child's
			// column to its last, found through its first child's sibling list; it is then added
			// to its own parent's child list for pass 3.
			if (isTableFlag) {
				if (level == 2) {
					MultiLevelHeaderBO level2LastChildTableMBO = tableLayoutMapping.get(multiLevelHeaderBO.getId()).get(0);
					List<String> level3CurGroupItems = level2LastChildTableMBO.getCurGroupItems();
					String level3FirstChildId = level3CurGroupItems.get(0);
					MultiLevelHeaderBO level3FirstChildMBO = multiLevelHeaderBOMap.get(level3FirstChildId);
					String level3LastChildId = level3CurGroupItems.get(level3CurGroupItems.size() - 1);
					MultiLevelHeaderBO level3LastChildMBO = multiLevelHeaderBOMap.get(level3LastChildId);
					multiLevelHeaderBO.setFirstRow(1);
					multiLevelHeaderBO.setLastRow(1);
					multiLevelHeaderBO.setFirstCol(level3FirstChildMBO.getFirstCol());
					multiLevelHeaderBO.setLastCol(level3LastChildMBO.getLastCol());

					String parentId = multiLevelHeaderBO.getParentId();
					List<MultiLevelHeaderBO> childs = tableLayoutMapping.get(parentId);
					if (CollectionUtils.isEmpty(childs)) {
						childs = new ArrayList<>(8);
					}
					childs.add(multiLevelHeaderBO);
					tableLayoutMapping.put(parentId, childs);
				} else if (level == 3) {
					throw new kd.bos.exception.KDBizException("not support 3level tableheader");
				}
				curCol++;
			}
		}

		// step3 找一级坐标组包含的最小坐标范围
		for (Map.Entry<String, MultiLevelHeaderBO> entry : multiLevelHeaderBOMap.entrySet()) {
			String fieldId = entry.getKey();
			MultiLevelHeaderBO multiLevelHeaderBO = entry.getValue();
			int level = multiLevelHeaderBO.getLevel();
			boolean isTableFlag = multiLevelHeaderBO.isTableFlag();
			// Pass 3: a level-1 group occupies row 0 and spans from its first descendant column to
			// its last, e.g. G above spans columns 1-2.
			if (isTableFlag) {
				if (level == 1) {
					multiLevelHeaderBO.setFirstRow(0);
					multiLevelHeaderBO.setLastRow(0);
					// The first recorded child's sibling list gives the first and last level-2
					// members; pass 1 adds plain fields before pass 2 adds groups, so a plain
					// field is taken first when one exists.
					MultiLevelHeaderBO level2FirstChildMBO = multiLevelHeaderBOMap
							.get(tableLayoutMapping.get(fieldId).get(0).getCurGroupItems().get(0));
					boolean isFirstChildTableFlag = level2FirstChildMBO.isTableFlag();
					if (isFirstChildTableFlag) {
						List<String> level3CurGroupItems = level2FirstChildMBO.getCurGroupItems();
						String level3FirstChildId = level3CurGroupItems.get(0);
						MultiLevelHeaderBO level3FirstChildMBO = multiLevelHeaderBOMap.get(level3FirstChildId);
						multiLevelHeaderBO.setFirstCol(level3FirstChildMBO.getFirstCol());
					} else {
						// 已在step1中设置
						multiLevelHeaderBO.setFirstCol(level2FirstChildMBO.getFirstCol());
					}

					List<String> level2CurGroupItems = level2FirstChildMBO.getCurGroupItems();
					String level2LastChildId = level2CurGroupItems.get(level2CurGroupItems.size() - 1);
					MultiLevelHeaderBO level2LastChildMBO = multiLevelHeaderBOMap.get(level2LastChildId);
					boolean isLastChildTableFlag = level2LastChildMBO.isTableFlag();
					// When the last level-2 member is itself a group, the span ends at the last
					// column of that group's level-3 fields.
					if (isLastChildTableFlag) {
						MultiLevelHeaderBO level2LastChildTableMBO =
								tableLayoutMapping.get(level2LastChildMBO.getId()).get(0);
						List<String> level3CurGroupItems = level2LastChildTableMBO.getCurGroupItems();
						String level3LastChildId = level3CurGroupItems.get(level3CurGroupItems.size() - 1);
						MultiLevelHeaderBO level3LastChildMBO = multiLevelHeaderBOMap.get(level3LastChildId);
						multiLevelHeaderBO.setLastCol(level3LastChildMBO.getLastCol());
					} else {
						multiLevelHeaderBO.setLastCol(level2LastChildMBO.getLastCol());
					}

				}
				curCol++;
			}
		}

		return multiLevelHeaderBOPair;
	}

	/**
	 * 获取自定义字段或实体配置项公式依赖的字段
	 *
	 * @param entityNumber
	 * @param view 获取模板配置插件ID PageId
	 * @return
	 */
	public static Set<String> getFormulaRelFieldNumbers(String entityNumber, IFormView view) {
		// Combines every custom formula on the view with the entity's fields to find which fields
		// the formulas use.
		return getFormulaRelFieldNumbers(entityNumber, getAllDeffieldvalprops(view));
	}

	/**
	 * 获取自定义字段或实体配置项公式依赖的字段
	 *
	 * @param entityNumber
	 * @param defvalprop 自定义字段或实体配置项
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Set<String> getFormulaRelFieldNumbers(String entityNumber, String defvalprop) {
		// An empty formula text gives an empty set.
		if (StringUtils.isEmpty(defvalprop)) {
			return new HashSet<>(0);
		}

		// Removes every literal $dynamicFlag_ before the $-delimited tokens are extracted.
		defvalprop = defvalprop.replaceAll("\\".concat("$dynamicFlag_"), "");// 删除动态子单据前缀
		Set<String> formulaRelFieldNumbers = getFormulaRelFieldNumbers(defvalprop);
		Set<String> relFieldNumbers = new HashSet<>(formulaRelFieldNumbers.size());
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();

		for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
			String key = entry.getKey();
			IDataEntityProperty property = entry.getValue();
			IDataEntityType parentProperty = property.getParent();
			String targetKey;
			// Entry fields are matched under entry.field and header fields under their bare key,
			// but the set returned holds the bare key either way.
			if (parentProperty instanceof EntryType) {
				String parentPropertyName = parentProperty.getName();
				targetKey = parentPropertyName.concat(".").concat(key);
			} else {
				targetKey = key;
			}

			// A field matches when a token equals its path or extends it, e.g. token
			// entry1.org.name selects org in entry1.
			if (contains(formulaRelFieldNumbers, targetKey)) {
				relFieldNumbers.add(key);
			}
		}

		return relFieldNumbers;
	}

	/**
	 * 判断是否存在，包括子字段也判定存在
	 * 
	 * @param formulaRelFieldNumbers
	 * @param matchText
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static boolean contains(Set<String> formulaRelFieldNumbers, String matchText) {

		// True when any entry equals matchText or starts with matchText plus a dot, e.g. org
		// matches org and org.name but not orgx; an empty set gives false.
		String matchTextChildPrefix = matchText.concat(".");
		boolean isMatch = false;
		for (String formulaRelFieldNumber : formulaRelFieldNumbers) {
			isMatch = formulaRelFieldNumber.equals(matchText) || formulaRelFieldNumber.startsWith(matchTextChildPrefix);
			if (isMatch) {
				break;
			}
		}

		return isMatch;
	}

	/**
	 * 获取页面所有自定义公式
	 * 
	 * @param view 页面
	 * @return
	 */
	public static String getAllDeffieldvalprops(IFormView view) {
		// Appends each non-empty deffieldvalprop of the cusfieldentryentity rows with no
		// separator; no rows give the empty string.
		StringBuilder defvalprop = new StringBuilder(32);
		DynamicObjectCollection cusFieldEntryEntityColl = view.getModel().getEntryEntity("cusfieldentryentity");
		if (!ObjectUtils.isEmpty(cusFieldEntryEntityColl)) {
			for (DynamicObject dyn : cusFieldEntryEntityColl) {
				String deffieldvalprop = (String)dyn.get("deffieldvalprop");
				if (StringUtils.isNotEmpty(deffieldvalprop)) {
					defvalprop.append(deffieldvalprop);
				}
			}
		}

		return defvalprop.toString();
	}

	/**
	 * Non-greedy, so each $…$ pair is one token and the text inside becomes group 1.
	 */
	private static final Pattern pattern = Pattern.compile("\\$(.*?)\\$");

	/**
	 * 获取自定义字段或实体配置项公式依赖的字段
	 *
	 * @param defvalprop 自定义字段或实体配置项
	 * @return
	 */
	public static Set<String> getFormulaRelFieldNumbers(String defvalprop) {
		// Collects every $…$ token's inner text, e.g. $a$+$b.c$ gives {a, b.c}; repeated tokens
		// collapse in the set.
		Set<String> relFieldNumbers = new HashSet<>();
		Matcher m = pattern.matcher(defvalprop);
		int i = 1;
		while (m.find()) {
			String group = m.group(i);
			relFieldNumbers.add(group);
		}

		return relFieldNumbers;
	}

	/**
	 * Formats seconds as HH:MM:SS with hours wrapped at 24, e.g. 3725 gives 01:02:05 and 90000
	 * gives 01:00:00; a negative time gives null.
	 */
	public static String formatTimeStr(int time) {
		if (time < 0) {
			return null;
		} else {
			int second = time % 60;
			int minute = (time /= 60) % 60;
			int hour = (time /= 60) % 24;
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
	}

	/**
	 * 忽略唯一值校验的字段
	 * 
	 * @param prop 字段
	 * @return 若为true则忽略字段，否则反之
	 */
	public static boolean ignoreUniqueValField(IDataEntityProperty prop) {
		// The first branch is checked first, so integer, big-int and date fields are never ignored
		// even if they also match a type in the second list; types in neither list are not ignored
		// either.
		if (prop instanceof BigIntProp || prop instanceof IntegerProp || prop instanceof DateProp) {
			return false;
		} else if (prop instanceof MulBasedataProp || prop instanceof MulQueryProp || prop instanceof MulComboProp
				|| prop instanceof BigDecimal || prop instanceof DecimalProp || prop instanceof TimeProp
				|| prop instanceof DateTimeProp || prop instanceof ItemClassProp || prop instanceof ItemClassTypeProp
				|| prop instanceof AdminDivisionProp || prop instanceof RefBillProp) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 打印插件名称
	 *
	 * @param plugins
	 * @param <T>
	 */
	public static <T> void printPlugins(List<T> plugins) {
		// Logs the plugins' class names concatenated without separators; a null or empty list logs
		// nothing.
		if (!ObjectUtils.isEmpty(plugins)) {
			StringBuilder builder = new StringBuilder();
			plugins.forEach(pl -> {
				builder.append(pl.getClass().getName());
			});
			logger.info("printPlugins:{}", builder.toString());
		}
	}

	/**
	 * 获取下拉项名称与值的映射
	 * 
	 * @param entityId
	 * @param field
	 * @return
	 */
	public static Map<String, String> getComboValueKey(String entityId, String field) {
		// Maps each combo item's localized label to its stored value; a field that is missing or
		// not a combo gives an empty map, and a repeated label keeps the last value.
		Map<String, String> itmes = new HashMap<>(16);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		IDataEntityProperty property = dataEntityType.getAllFields().get(field);
		if (property instanceof ComboProp) {
			ComboProp temp = (ComboProp)property;
			for (ValueMapItem item : temp.getComboItems()) {
				itmes.put(item.getName().getLocaleValue(), item.getValue());
			}
		}
		return itmes;
	}

	/**
	 * 获取下拉项值与名称的映射
	 * 
	 * @param entityId
	 * @param field
	 * @return
	 */
	public static Map<String, String> getComboKeyValue(String entityId, String field) {
		// The reverse of getComboValueKey: stored value to localized label.
		Map<String, String> itmes = new HashMap<>(16);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		IDataEntityProperty property = dataEntityType.getAllFields().get(field);
		if (property instanceof ComboProp) {
			ComboProp temp = (ComboProp)property;
			for (ValueMapItem item : temp.getComboItems()) {
				itmes.put(item.getValue(), item.getName().getLocaleValue());
			}
		}
		return itmes;
	}

	/**
	 * 通过formId查找控制Control
	 * @param formId 表单标识
	 * @param key 控制key
	 * @return 返回控件
	 */
	@ExcludeFromJacocoGeneratedReport
	public static <T extends Control> T getControl(String formId,String key){
		// formId must be non-blank and have a cached root control, otherwise the assertions fail;
		// the search then starts at that root.
		HRAssert.notBlank(formId,"param{formId} can not be null");
		FormRoot rootControl = FormMetadataCache.getRootControl(formId);
		HRAssert.notNull(rootControl, "FormMetadataCache.getRootControl(formId={%s}) result is null",formId);
		return getControl(rootControl, key);
	}

	/**
	 * 通过control-container{container}查找控制Control
	 *
	 * @param control 控制
	 * @param key 控制key
	 * @return 返回Control
	 */
	@SuppressWarnings("unchecked")
	public  static  <T extends Control> T getControl(Control control,String key){
		// Depth-first, pre-order search: the control itself is tested first, then each child of a
		// container in order, returning the first match or null.
		HRAssert.notNull(control,"param{control} can not be null");
		HRAssert.notBlank(key,"param{key} can not be null");
		if (control.getKey().equals(key)) {
			return (T)control;
		}
		if (control instanceof Container) {
			for (Control item : ((Container)control).getItems()){
				Control targetControl = getControl(item,key);
				if (!ObjectUtils.isEmpty(targetControl)) {
					return (T)targetControl;
				}
			}
		}
		return  null;
	}

	/**
	 * 获取字段提示信息
	 * 
	 * @param baseDataId
	 * @param isContainTitle 是否包含提示标题
	 * @return
	 */
	public static Map<String, String> getFieldTips(String baseDataId, boolean isContainTitle) {
		// Builds field key to tooltip text from the form's field controls; only stored fields with
		// tips of a type other than bill are included.
		MainEntityType type = EntityMetadataCache.getDataEntityType(baseDataId);
		Map<String, IDataEntityProperty> allFields = type.getAllFields();
		String entityNumber = "";
		if (type instanceof QueryEntityType) {
			entityNumber = ((QueryEntityType) type).getMainEntityType().getName();
		} else {
			entityNumber = baseDataId;
		}

		String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
		FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
		List<ControlAp<?>> items = metadata.getItems();
		if (CollectionUtils.isEmpty(items)) {
			return new HashMap<>(0);
		}

		Map<String, String> fieldTips = new HashMap<>(16);
		items.forEach(item -> {
			if (item instanceof FieldAp) {
				FieldAp fieldAp = (FieldAp) item;
				String fieldId = fieldAp.getKey();
				IDataEntityProperty property = allFields.get(fieldId);
				if (ObjectUtils.isEmpty(property)) {
					return;
				} else {
					if (StringUtils.isNotEmpty(property.getAlias())) {
						Tips ctlTips = fieldAp.getCtlTips();
						if (ObjectUtils.isEmpty(ctlTips)) {
							return;
						} else {
							// Tips of type bill are left out.
							if ("bill".equals(ctlTips.getType())) {
								return;
							}
						}
						String targetContent = "";
						LocaleString title = ctlTips.getTitle();
						LocaleString content = ctlTips.getContent();
						// Title is used only when isContainTitle is true; with title T and content
						// C the text is T:C, without the title just C, and entries with neither
						// are dropped.
						if (isContainTitle && !ObjectUtils.isEmpty(title)) {
							String titleText = title.toString();
							if (StringUtils.isNotEmpty(titleText)) {
								targetContent = titleText;
							}
						}

						if (!ObjectUtils.isEmpty(content)) {
							String contentText = content.toString();
							if (StringUtils.isNotEmpty(contentText)) {
								if (StringUtils.isNotEmpty(targetContent)) {
									targetContent = targetContent + ":" + contentText;
								} else {
									targetContent = contentText;
								}
							}
						}
						if (StringUtils.isEmpty(targetContent)) {
							return;
						}

						fieldTips.put(fieldId, targetContent);
					}
				}
			}
		});

		return fieldTips;
	}

	@ExcludeFromJacocoGeneratedReport
	public static String getDefaultComment(IDataEntityProperty prop, Map<String, ControlAp<?>> fieldApMap,
			boolean isEntry) {
		// Builds the default explanatory note for an import template column: id fields get a fixed
		// three-line localized note, time and date fields an example built from their display
		// mask, multi-select combos their visible options; every other field gets the empty
		// string.
		String defaultComment = "";
		String fieldNumber = prop.getName();
		// Header ids must equal id in any case; entry ids are recognised by the .id suffix
		// instead.
		boolean isID = "id".equalsIgnoreCase(fieldNumber);
		if (isEntry) {
			isID = fieldNumber.endsWith(".id");
		}
		if (isID) {
			StringBuilder builder = new StringBuilder(ResManager.loadKDString(
					"1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；",
					HiesCommonRes.MethodUtil_2.resId(), "hrmp-hies-common"));
			builder.append('\n');
			builder.append(
					ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；",
							HiesCommonRes.MethodUtil_3.resId(), "hrmp-hies-common"));
			builder.append('\n');
			builder.append(ResManager.loadKDString(
					"3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。",
					HiesCommonRes.MethodUtil_4.resId(), "hrmp-hies-common"));
			defaultComment = builder.toString();
		} else {
			// Checked in the order time, date, date-time, combo, so the first matching type
			// decides the text.
			if (prop instanceof TimeProp) {
				String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
				defaultComment = String.format(
						ResManager.loadKDString("时间，示例：%s",
								HiesCommonRes.MethodUtil_5.resId(), "hrmp-hies-common"),
						mask);
			} else if (prop instanceof DateProp) {
				String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
				defaultComment = String.format(
						ResManager.loadKDString("日期，示例：%s",
								HiesCommonRes.MethodUtil_6.resId(), "hrmp-hies-common"),
						mask);
			} else if (prop instanceof DateTimeProp) {
				String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
				defaultComment = String.format(
						ResManager.loadKDString("日期时间，示例：%s",
								HiesCommonRes.MethodUtil_7.resId(), "hrmp-hies-common"),
						mask);
			} else if (prop instanceof ComboProp) {
				try {
					List<ValueMapItem> itemList = new ArrayList<>(((ComboProp) prop).getComboItems());
					// Hidden combo items are removed before the option names are listed.
					itemList.removeIf(next -> !next.isItemVisible());
					String[] itemDesc = new String[itemList.size()];
					for (int index = 0; index < itemList.size(); index++) {
						String name = itemList.get(index).getName().toString();
						itemDesc[index] = name;
					}
					// Only a multi-select combo gets a note; a single-select combo still ends with
					// the empty string.
					if (prop instanceof MulComboProp) {
						defaultComment = String.format(Locale.ROOT,
								ResManager.loadKDString("可选项：%s，填写多个值时用英文逗号分隔。",
										HiesCommonRes.MethodUtil_8.resId(),
										"hrmp-hies-common"),
								String.join("、", itemDesc));
					}
				} catch (Throwable e) {
					// Any failure while listing items is logged and rethrown as a business
					// exception naming the field's display name and key.
					logger.error(e);
					throw new KDBizException("get combo item list ".concat(prop.getDisplayName().getLocaleValue())
							.concat("'s failed'：key=").concat(fieldNumber));
				}
			}
		}
		return defaultComment;
	}

	/**
	 * 获取字段路径：字段显示名称
	 *
	 * @param allFields
	 * @param isEntityTpl
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, String> getFieldPathDisplayNames(Map<String, IDataEntityProperty> allFields,
			boolean isEntityTpl, String entityNumber, DynamicObjectCollection treeentryentity) {
		// Builds the formula placeholder map, $path$ to [label], from field-tree rows. Basedata
		// fields also contribute their referenced attributes, and nested basedata attributes one
		// level further. Later puts with the same key overwrite earlier ones.
		Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(32);
		for (DynamicObject dyn : treeentryentity) {
			boolean isField = dyn.getBoolean("isfield");
			if (!isField) {
				continue;
			}

			// Entity templates skip virtual fields; other templates include them.
			if (isEntityTpl) {
				boolean isVirField = dyn.getBoolean("isvirfield");
				if (isVirField) {
					continue;
				}
			}

			String fieldNumber = dyn.getString("fieldnumber");
			String fieldName = dyn.getString("fieldname");
			boolean isCusField = dyn.getBoolean("iscusfield");
			// Custom fields and fields missing from the entity keep the tree's own number and
			// name, e.g. $x$ to [Name].
			if (isCusField) {
				fieldsMap.put("$" + fieldNumber + "$", "[" + fieldName + "]");
				continue;
			}

			IDataEntityProperty property = allFields.get(fieldNumber);
			// Multi-basedata fields contribute no placeholders.
			if (property instanceof MulBasedataProp) {
				continue;
			}

			// 处理公式依赖字段不存在的情况
			if (ObjectUtils.isEmpty(property)) {
				fieldsMap.put("$" + fieldNumber + "$", "[" + fieldName + "]");
				continue;
			}

			// A field whose parent entity is not the main entity is an entry field and its path
			// gains the entry name, e.g. entry1.org.
			String parentId = property.getParent().getName();
			boolean isEntryField = !entityNumber.equals(parentId);

			String fieldPath = fieldNumber;
			String treeNodeText = property.getDisplayName().toString();
			if (isEntryField) {
				fieldPath = parentId + "." + fieldNumber;
			}
			// A basedata field's own placeholder points at its id, e.g. $org.id$, and each
			// referenced attribute is labelled with the field's label followed by the attribute's
			// label.
			if (property instanceof BasedataProp) {
				String relFieldPrefix = fieldPath + ".";
				fieldPath = relFieldPrefix + "id";
				String baseEntityId = ((BasedataProp) property).getBaseEntityId();
				String extendName = ((BasedataProp) property).getComplexType().getExtendName();
				// Extension attributes are read from the extend name by stripping the base id and
				// brackets, as in getBdSelectedAtrrStr.
				String bdRelAtrrStr = extendName.replace(baseEntityId, "").replace("[", "").replace("]", "");

				List<IDataEntityProperty> relProps = ((BasedataProp) property).getComplexType().getProperties();
				for (IDataEntityProperty relProp : relProps) {
					String propNum = relProp.getName();
					// Keys, master ids, multilanguage text, *_id columns, entries, multi-basedata
					// and unstored attributes are skipped.
					if (HRStringUtils.isEmpty(propNum) || HRStringUtils.equals("id", propNum)
							|| HRStringUtils.equals("masterid", propNum)
							|| HRStringUtils.equals("multilanguagetext", propNum) || propNum.endsWith("_id")) {
						continue;
					}

					if (relProp instanceof EntryProp || relProp instanceof MulBasedataProp) {
						continue;
					}

					if (HRStringUtils.isEmpty(relProp.getAlias())) {
						continue;
					}

					// A basedata attribute maps its own id, such as $org.parent.id$, and then the
					// second-level attributes chosen in the extension list.
					if (relProp instanceof BasedataProp) {
						// 关联资料关联资料 id
						String fieldKey = treeNodeText + relProp.getDisplayName().toString();
						String number = relFieldPrefix + propNum + ".id";
						fieldsMap.put("$" + number + "$", "[" + fieldKey + "]");

						if (StringUtils.isNotEmpty(bdRelAtrrStr)) {
							// Extension entries deeper than two segments are cut to their first
							// two, e.g. parent.name.x becomes parent.name, before matching against
							// attribute.subattribute.
							Set<String> collect = Arrays.stream(bdRelAtrrStr.split(",")).map(item -> {
								String[] split = item.split("\\.");
								if (split.length > 2) {
									return split[0] + "." + split[1];
								} else {
									return item;
								}
							}).collect(Collectors.toSet());
							List<IDataEntityProperty> relProps2s =
									((BasedataProp) relProp).getComplexType().getProperties();
							for (IDataEntityProperty relProp2 : relProps2s) {
								if (collect.contains(propNum + "." + relProp2.getName())) {

									if (relProp2 instanceof BasedataProp) {
										// 关联资料关联资料 id
										String number3 =
												relFieldPrefix + propNum + "." + relProp2.getName() + ".id";
										LocaleString displayName = relProp2.getDisplayName();

										// An attribute with no display name falls back to a fixed
										// localized label.
										if (ObjectUtils.isEmpty(displayName)) {
											displayName = new LocaleString(
													ResManager.loadKDString("内码",
															HiesCommonRes.TemplateFieldConfPlugin_2
																	.resId(),
															"hrmp-hies-common"));
										}
										fieldsMap.put("$" + number3 + "$", "[" + fieldKey + displayName + "]");

									} else {
										String number3 = relFieldPrefix + propNum + "." + relProp2.getName();

										LocaleString displayName = relProp2.getDisplayName();
										if (ObjectUtils.isEmpty(displayName)) {

											displayName = new LocaleString(
													ResManager.loadKDString("内码",
															HiesCommonRes.TemplateFieldConfPlugin_2
																	.resId(),
															"hrmp-hies-common"));
										}

										fieldsMap.put("$" + number3 + "$", "[" + fieldKey + displayName + "]");

									}
								}
							}
						}
					} else {

						// A plain attribute maps directly, e.g. $org.name$ to the field label
						// followed by the attribute label.
						String number = relFieldPrefix + propNum;
						fieldsMap.put("$" + number + "$",
								"[" + treeNodeText + relProp.getDisplayName().toString() + "]");
					}
				}
			}
			// Written last for each row, so the field's own entry replaces any equal key added by
			// its attributes.
			fieldsMap.put("$" + fieldPath + "$", "[" + treeNodeText + "]");
		}
		return fieldsMap;
	}

}
