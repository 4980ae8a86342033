/*
 * Applies version answers to hies_switchregistry. For each app id it loads the rows still at
 * apistatus, oristatus and enablestatus "0" and sets apistatus to "1". When the app should use the
 * old version it also sets enablestatus to "1". Per app it returns each row's entity, oldop, newop
 * and resulting enableStatus. All changed rows are saved in one update after the loop, and any
 * failure is logged and wrapped in a KDBizException with code "500", so a query failure stops the
 * run before anything is written.
 */
package kd.hr.hies.business;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class SwitchRegistryServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SwitchRegistryServiceHelper.class);

    public static Map<String, List<Map<String, Object>>> refreshSwitchRegistry(Map<String, Boolean> registryMap) {
        LOGGER.info("SwitchRegistryServiceHelper reqParam={}", registryMap);
        Map<String, List<Map<String, Object>>> returnData = new HashMap<>(16);
        try {
            HRBaseServiceHelper registryHelper = new HRBaseServiceHelper("hies_switchregistry");
            //要更新的对象
            List<DynamicObject> dynamicObjectList = Lists.newArrayListWithCapacity(16);
            for (Map.Entry<String, Boolean> registryEntry : registryMap.entrySet()) {
                String appId = registryEntry.getKey();
                //TRUE表示应启用旧版本
                Boolean enableOld = registryEntry.getValue();
                // The status conditions match the task's query, so rows already switched are
                // skipped: a second run finds apistatus "1" and returns an empty list for that
                // app.
                DynamicObject[] registry = registryHelper.query("apistatus,enablestatus,entity,oldop,newop",
                        new QFilter[]{new QFilter("bizapp", "=", appId),
                                new QFilter("oristatus", "=", "0"),
                                new QFilter("apistatus", "=", "0"),
                                new QFilter("enablestatus", "=", "0")
                        });
                List<Map<String, Object>> data = Lists.newArrayListWithCapacity(registry.length);
                for (DynamicObject item : registry) {
                    //"API调用状态：开启，分发调用"
                    item.set("apistatus", "1");
                    Map<String, Object> registryData = new HashMap<>(16);
                    registryData.put("entity", item.get("entity"));
                    registryData.put("oldop", item.get("oldop"));
                    registryData.put("newop", item.get("newop"));
                    //旧版本开启，新版本关闭
                    if (enableOld) {
                        //"启用状态：新版本关，旧版本开"
                        item.set("enablestatus", "1");
                        // enableStatus in the returned data mirrors the row; for the new version
                        // the row's enablestatus stays "0".
                        registryData.put("enableStatus", "1");
                    } else {
                        registryData.put("enableStatus", "0");
                    }
                    data.add(registryData);
                    dynamicObjectList.add(item);
                }
                // An app with no matching rows still gets a key with an empty list.
                returnData.put(appId, data);
            }
            // Copies the collected rows into an array for the single batch update.
            DynamicObject[] dataList = new DynamicObject[dynamicObjectList.size()];
            for (int i = 0; i < dynamicObjectList.size(); i++) {
                dataList[i] = dynamicObjectList.get(i);
            }
            registryHelper.update(dataList);
        } catch (Exception e) {
            LOGGER.error(e);
            throw new KDBizException(e, new ErrorCode("500", "refreshSwitchRegistry error"), new Object[0]);
        }
        return returnData;
    }
}
