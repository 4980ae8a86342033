/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;

/**
 * What to open: the form id, caption, open style, status, the custom params handed to the opened
 * form, the close callback to its parent, and the page ids (own, parent, root).
 */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formId;
    private String caption;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String serviceAppId;

    public FormShowParameter() {
    }

    /** A parameter from a map: "formId" gives the form id, the other entries become custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if ("formId".equals(e.getKey())) {
                    parameter.setFormId(e.getValue() == null ? null : String.valueOf(e.getValue()));
                } else {
                    parameter.setCustomParam(e.getKey(), e.getValue());
                }
            }
        }
        return parameter;
    }

    /** Reads a parameter written as JSON. */
    public static FormShowParameter fromJsonString(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, FormShowParameter.class);
    }

    /** Ends the set-up of a parameter read back from JSON (nothing left to do in memory). */
    public void endInit() {
        if (openStyle == null) {
            openStyle = new OpenStyle();
        }
        if (customParams == null) {
            customParams = new LinkedHashMap<>();
        }
    }

    /**
     * Creates the view this parameter opens (a list view for a list form, else a form view); the
     * form opens when the view is initialized with this parameter.
     */
    public IFormView createView() {
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        boolean list = this instanceof kd.bos.list.ListShowParameter
            || config != null && "list".equals(config.getModelType());
        return list ? new kd.bos.mvc.list.ListView() : new kd.bos.mvc.form.FormView();
    }

    /** Creates a view of this form for a web-api call (no client): the same view as createView. */
    public IFormView createViewForWebApi() {
        return createView();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<String, Object>() : customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }
}
