/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.service.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.Operation;
import kd.bos.metadata.entity.QueryEntity;

/**
 * The metadata service (obtained through kd.bos.service.ServiceFactory.getService). It reads the
 * design metadata MetadataDao holds.
 */
public class MetadataService {

    /**
     * The operation opKey of the entity entityNumber as JSON: {"key", "operationType", "name",
     * "parameter"} (parameter as stored on the Operation, e.g. {"plugins": [...]}); null when the
     * entity or the operation is unknown.
     */
    public String loadEntityOperationMeta(String entityNumber, String opKey) {
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        Object meta = MetadataDao.readRuntimeMeta(id == null ? entityNumber : id, MetaCategory.Entity);
        if (!(meta instanceof EntityMetadata) || opKey == null) {
            return null;
        }
        Operation found = null;
        for (EntityItem<?> item : ((EntityMetadata) meta).getItems()) {
            Iterable<Operation> operations = null;
            if (item instanceof BaseEntity) {
                operations = ((BaseEntity) item).getOperations();
            } else if (item instanceof QueryEntity) {
                operations = ((QueryEntity) item).getOperations();
            }
            if (operations == null) {
                continue;
            }
            for (Operation operation : operations) {
                if (opKey.equals(operation.getKey())) {
                    found = operation;
                }
            }
        }
        if (found == null) {
            return null;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("key", found.getKey());
        json.put("operationType", found.getOperationType());
        json.put("name", found.getName() == null ? null : found.getName().getLocaleValue());
        json.put("parameter", found.getParameter());
        return JSON.toJSONString(json);
    }
}
