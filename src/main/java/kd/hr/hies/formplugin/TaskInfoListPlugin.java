/*
 * Narrows the task history list to tasks whose operation type equals the page's custom parameter
 * and whose oprPage text holds the opening form's id. Both filters are appended after the parent's
 * filters.
 */
package kd.hr.hies.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.common.constant.DiaeConst;

/**
 * @Description 引入引出任务历史列表：只列出打开它的页面、该操作类型的任务
 */
public class TaskInfoListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Calling super first keeps the base list filters; the two below are added to them.
        super.setFilter(setFilterEvent);
        // Both values come from the custom parameters of the page that opened this list. With form
        // id hrpi_person the like pattern becomes %"formId":"hrpi_person"%. The closing quote
        // keeps hrpi_person2 from matching.
        FormShowParameter showParameter = getView().getFormShowParameter();
        setFilterEvent.getQFilters().add(new QFilter(DiaeConst.TaskInfo.Field.oprtype, QCP.equals,
                showParameter.getCustomParam(DiaeConst.RequestParam.CUSTPARAM_OPRTYPE)));
        // 任务的操作页面是oprpage（MetaMenuBO的JSON）中的formId
        setFilterEvent.getQFilters().add(new QFilter(DiaeConst.TaskInfo.Field.oprPage, QCP.like,
                "%\"formId\":\"" + showParameter.getCustomParam(DiaeConst.RequestParam.CUSTPARAM_OPRFORMID) + "\"%"));
    }
}
