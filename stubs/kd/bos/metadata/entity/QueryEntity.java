/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/** The main entity item of a query entity's design metadata; it carries the operations. */
public class QueryEntity extends EntityItem<kd.bos.entity.QueryEntityType> {

    private List<Operation> operations = new ArrayList<>();

    public List<Operation> getOperations() {
        return operations;
    }
}
