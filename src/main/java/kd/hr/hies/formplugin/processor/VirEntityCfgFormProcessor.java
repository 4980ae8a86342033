/*
 * Asks the front-end custom control "customcontrolap" to send back all of its data by pushing a
 * "getAllData" command. For the save operation it adds a save marker, and it always waits 500 ms
 * before sending.
 */
package kd.hr.hies.formplugin.processor;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.VirEntityCfgConstants;
import kd.hr.hies.formplugin.VirEntityCfgEdit;

/**
 * hies-虚拟实体配置单据-框架组装处理类
 *
 */
@ExcludeFromJacocoGeneratedReport()
public class VirEntityCfgFormProcessor extends VirEntityCfgCommonProcessor implements VirEntityCfgConstants {

    private static final Log LOGGER = LogFactory.getLog(VirEntityCfgFormProcessor.class);

    /**
     * 构造函数
     *
     * @param plugin 单据插件
     */
    public VirEntityCfgFormProcessor(VirEntityCfgEdit plugin) {
        super(plugin);
    }

    /**
     * 通知前端组件返回所有数据，保存操作时附带保存标识
     *
     * @param operationKey 操作
     */
    public void sendFlagForGetAllData(String operationKey) {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "getAllData");
        // A fresh timestamp makes every request payload differ from the one before it.
        dataMap.put("time", new Date());
        // Only the exact key "save" adds the marker, and any other operation sends a plain
        // request.
        if (HRStringUtils.equals(operationKey, "save")) {
            dataMap.put("operate", "save");
        }
        try {
            // 延迟500ms后再发送
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
            // An interrupted wait is only logged: the interrupt flag is not restored and the data
            // is still sent.
            LOGGER.error(ex);
        }
        customcontrol.setData(dataMap);
    }
}
