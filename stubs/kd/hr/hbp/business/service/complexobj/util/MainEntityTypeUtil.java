/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Entity types by number, each read once from EntityMetadataCache per instance.
 */
public class MainEntityTypeUtil {

    private final Map<String, MainEntityType> types = new HashMap<>();

    public MainEntityType getMainEntityType(String entityNumber) {
        MainEntityType type = types.get(entityNumber);
        if (type == null) {
            type = EntityMetadataCache.getDataEntityType(entityNumber);
            if (type != null) {
                types.put(entityNumber, type);
            }
        }
        return type;
    }
}
