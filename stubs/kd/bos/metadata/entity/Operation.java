/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An operation defined on an entity (BaseEntity / QueryEntity getOperations()): its key, its
 * operation type (e.g. "save", "importdata") and its parameter (e.g. "plugins").
 */
public class Operation {

    private String key;
    private String operationType;
    private LocaleString name;
    private Map<String, Object> parameter = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public LocaleString getName() {
        return name;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }
}
