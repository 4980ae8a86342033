/*
 * Searches business apps by fuzzy text. wildcardSearchApps first asks wildcardSearchBillApp for
 * the ids of apps that own matching importable entities. It then loads apps from
 * bos_devportal_bizapp whose name or number matches, or whose id is in that list, limited to
 * clouds listed in hbss_cloud and with blacklisted apps and clouds removed. In runtime visible
 * mode it drops the portal app and hidden apps, and it checks extended master apps against runtime
 * metadata. It then sorts the result by each app's cloud sequence. wildcardSearchApp and the
 * overload chain all reach wildcardSearchApps with both runtime and visible-only set to true.
 */
package kd.hr.hies.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务应用模糊查询工具类
 */
@ExcludeFromJacocoGeneratedReport
public class HRBizAppHelper {

  private static final Log logger = LogFactory.getLog(HRBizAppHelper.class);
  /**
   * Model types an entity must have for its app to be counted by wildcardSearchBillApp.
   */
  private static final List<String> supportDomainModelTypes =
      Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel");
  private static final String BIZCLOUD = "bizcloud";
  private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
  private static final String MASTERID = "masterid";
  private static final String BIZCLOUD_ID = "bizcloud_id";
  private static final String NUMBER = "number";
  private static final String ORDERBY = "sequence asc";
  private static final String SEQUENCE = "sequence";
  /**
   * The doubled percent signs print a literal percent, so "emp" becomes "%emp%" and the like
   * condition matches anywhere in the value.
   */
  private static final String likeCondFormat = "%%%s%%";

  @ExcludeFromJacocoGeneratedReport
  public static Map<String, String> wildcardSearchApp(String searchText, QFilter... otherFilters) {
    // Maps each found app id to its bizcloud id; if two rows share an id, the later one overwrites
    // the earlier.
    List<DynamicObject> dynObjs = HRBizAppHelper.wildcardSearchRuntimeApps(searchText, otherFilters);
    Map<String, String> apps = new HashMap<>(dynObjs != null ? dynObjs.size() : 0);
    for (DynamicObject obj : dynObjs) {
      apps.put(obj.getString("id"), obj.getString(BIZCLOUD_ID));
    }
    return apps;
  }

  /**
   * 模糊查询业务模型对象所对应的应用
   *
   * @return 应用ID列表
   */
  public static List<String> wildcardSearchBillApp(String searchText, QFilter... otherFilters) {
    // The extra filters narrow only this entity query; wildcardSearchApps does not apply them to
    // the app query.
    int otherFilterLength = otherFilters.length;
    // Capacity 4 covers the three fixed filters plus the optional like filter.
    List<QFilter> filterList = new ArrayList<>(4 + otherFilterLength);
    filterList.add(new QFilter("modeltype", "in", supportDomainModelTypes));
    filterList.add(new QFilter("istemplate", "=", Boolean.FALSE));
    filterList.add(new QFilter("enableimport", "=", Boolean.TRUE));
    if (StringUtils.isNotBlank(searchText)) {
      String likeExp = String.format(likeCondFormat, searchText);
      QFilter likeFilter = new QFilter("number", "like", likeExp).or("name", "like", likeExp);
      filterList.add(likeFilter);
    }
    if (otherFilterLength > 0) {
      filterList.addAll(Arrays.stream(otherFilters).collect(Collectors.toCollection(ArrayList::new)));
    }

    // Adds the runtime-mode entity blacklist condition on the dentityid field to the filter array.
    QFilter[] filters =
        RunModeServiceHelper.getEntityIdBlacklistFilters(filterList.toArray(new QFilter[0]), "dentityid");
    DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", "bizappid", filters);
    // The set removes duplicates when several entities belong to one app, so the returned list has
    // no fixed order.
    Set<String> apps = new HashSet<>(objects.length);
    for (DynamicObject object : objects) {
      apps.add(object.getString("bizappid_id"));
    }
    return new ArrayList<>(apps);
  }

  /**
   * 模糊查询 包含【单据应用】和【非单据应用】(包含service应用)、有人力云云关联的应用
   *
   * @param otherFilters other filters
   * @return 应用数据列表
   */
  public static List<DynamicObject> wildcardSearchRuntimeApps(
      String searchText, QFilter... otherFilters) {
    return wildcardSearchVisibleApps(searchText, true, otherFilters);
  }

  public static List<DynamicObject> wildcardSearchVisibleApps(
      String searchText, boolean isRuntime, QFilter... otherFilters) {
    return wildcardSearchVisibleApps(searchText, ORDERBY, isRuntime, otherFilters);
  }

  public static List<DynamicObject> wildcardSearchVisibleApps(
      String searchText, String orderBy, boolean isRuntime, QFilter... otherFilters) {
    return wildcardSearchApps(searchText, orderBy, isRuntime, true, otherFilters);
  }

  /**
   * 模糊查询 包含【单据应用】和【非单据应用】(包含service应用)、有人力云云关联的应用
   *
   * @param otherFilters other filters
   * @return 应用数据列表
   */
  @ExcludeFromJacocoGeneratedReport
  public static List<DynamicObject> wildcardSearchApps(
          String searchText, String orderBy, boolean isRuntime, boolean onlyVisible, QFilter... otherFilters) {
    // 使用复杂方式处理，防止漏查询出【单据应用】的应用
    List<String> billApps = wildcardSearchBillApp(searchText, otherFilters);
    // 只查询关联有人力云的应用
    QFilter hrCloudFilter = null;
    // Reads the cloud field of every hbss_cloud row; if there are none, hrCloudFilter stays null
    // and that null goes into the filter arrays below.
    final HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("hbss_cloud");
    DynamicObject[] hrClouds = cloudHelper.queryOriginalArray("cloud", new QFilter[0], "index");
    if (ArrayUtils.isNotEmpty(hrClouds)) {
      Object[] hrCloudIds = Arrays.stream(hrClouds).map(el -> el.getString("cloud")).toArray();
      hrCloudFilter = new QFilter(BIZCLOUD, "in", hrCloudIds);
    }
    QFilter[] filters;
    // With bill apps present, an app matches by its own name or number or by an id found through
    // its entities. For example, searching "salary" also returns an app whose name lacks the word
    // but which owns an entity numbered with it.
    if (CollectionUtils.isNotEmpty(billApps)) {
      if (StringUtils.isNotBlank(searchText)) {
        String likeExp = String.format(likeCondFormat, searchText);
        filters =
            new QFilter[] {
              new QFilter("name", "like", likeExp)
                  .or("number", "like", likeExp)
                  .or("id", "in", billApps),
                hrCloudFilter
            };
      } else {
        filters = new QFilter[] {new QFilter("id", "in", billApps), hrCloudFilter};
      }
    } else {
      if (StringUtils.isNotBlank(searchText)) {
        String likeExp = String.format(likeCondFormat, searchText);
        filters =
            new QFilter[] {
              new QFilter("name", "like", likeExp).or("number", "like", likeExp), hrCloudFilter
            };
      } else {
        // With no text and no bill apps, "1 = 1" fills the first slot as a match-all condition
        // beside the cloud filter.
        filters = new QFilter[] {new QFilter("1", "=", 1), hrCloudFilter};
      }
    }

    // 过滤黑名单中的应用和云
    filters = RunModeServiceHelper.getAppAndCloudBlacklistFilters(filters, "id", BIZCLOUD);
    // The result is keyed by primary key, in the requested order, which defaults to sequence
    // ascending.
    Map<Object, DynamicObject> appsMap =
        BusinessDataServiceHelper.loadFromCache(
            BOS_DEVPORTAL_BIZAPP, "id,name,number,type,industry,bizcloud,sequence,visible", filters, orderBy);

    // 收集被扩展过的主应用ID
    final Set<String> extendedAppIds = new HashSet<>();
    // The extension lookup runs only in runtime visible mode. Rows with a non-null, non-blank
    // masterid are extensions, and their masterid values name the master apps they extend.
    if (isRuntime && onlyVisible) {
      // 从应用扩展表获取主应用ID
      QFilter mstNotNUll = new QFilter(MASTERID, "is not null", true);
      // Compares against a single space, which together with the not-null check excludes blank
      // master ids.
      QFilter mstEmpty = new QFilter(MASTERID, "!=", " ");
      QFilter[] mstFilters = {mstNotNUll, mstEmpty};
      Map<Object, DynamicObject> appExtends =
          BusinessDataServiceHelper.loadFromCache(
              BOS_DEVPORTAL_BIZAPP, MASTERID + ",visible", mstFilters);
      if (appExtends.size() > 0) {
        for (DynamicObject obj : appExtends.values()) {
          extendedAppIds.add(obj.getString(MASTERID));
        }
      }
    }

    // 过滤不可见的应用
    List<DynamicObject> apps = new ArrayList<>();
    if (appsMap != null) {
      for (DynamicObject obj : appsMap.values()) {
        String appId = obj.getString("id");
        String appNum = obj.getString(NUMBER);
        // Outside runtime visible mode every loaded app is kept.
        if (isRuntime && onlyVisible) {
          // 不展示portal应用
          if ("portal".equals(appNum)) {
            continue;
          }
          // 被扩展过的应用以运行时应用信息为准
          if (CollectionUtils.isNotEmpty(extendedAppIds) && extendedAppIds.contains(appId)) {
            // For an extended master app, runtime metadata looked up by number decides inclusion,
            // and the runtime name replaces the stored one.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            if (!appInfo.isRealRuntime()) {
              continue;
            }
            obj.set("name", appInfo.getName());
          } else {
            // Apps that are not extended are kept only when their visible flag is set.
            boolean visible = obj.getBoolean("visible");
            if (!visible) {
              continue;
            }
          }
        }
        apps.add(obj);
      }
    }
    // Null filters mean only the cloud blacklist applies; the map is keyed by cloud id for the
    // comparator below.
    final Map<Object, DynamicObject> cloudsMap = getClouds(null);
    try {
      // Apps in the same cloud, or in a cloud missing from the map, compare equal. Otherwise the
      // sequence difference orders them, so sequences 3 and 1 give 2 and the app in cloud 1 comes
      // first. A failure while sorting is only logged, and the list is still returned.
      apps.sort(
          (o1, o2) -> {
            String bizCloudId = o1.getString(BIZCLOUD_ID);
            String bizCloudId2 = o2.getString(BIZCLOUD_ID);
            // 如果一样，直接返回
            if (bizCloudId.equals(bizCloudId2)) {
              return 0;
            }
            DynamicObject obj1 = cloudsMap.get(bizCloudId);
            DynamicObject obj2 = cloudsMap.get(bizCloudId2);
            if (obj1 != null
                && obj2 != null
                && StringUtils.isNotBlank(obj1.getInt("sequence"))
                && StringUtils.isNotBlank(obj2.getInt("sequence"))) {
              return obj1.getInt("sequence") - obj2.getInt("sequence");
            }
            return 0;
          });
    } catch (Exception e) {
      logger.error("应用排序失败,errMsg={}", e.getMessage(), e);
    }
    return apps;
  }

  /**
   * Loads the non-blacklisted clouds, optionally narrowed by the given filters, ordered by
   * sequence.
   */
  private static Map<Object, DynamicObject> getClouds(QFilter[] filters) {
    String fields = "id,name,number,sequence";
    filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters, "id");
    return BusinessDataServiceHelper.loadFromCache(
        "bos_devportal_bizcloud", fields, filters, "sequence asc");
  }

  /**
   * Checks only the root's direct children with a case-sensitive contains, returning the ids of
   * matching nodes; empty text matches every child.
   */
  @ExcludeFromJacocoGeneratedReport
  public static Set<String> searchCloud(TreeNode root, String searchText) {
    Set<String> cloud = new HashSet<>();
    for (TreeNode node : root.getChildren()) {
      if (node.getText().contains(searchText)) {
        cloud.add(node.getId());
      }
    }
    return cloud;
  }
}
