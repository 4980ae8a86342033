/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** An operation enters its transaction: the operation key and the data entities it works on. */
public class BeginOperationTransactionArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities == null ? new DynamicObject[0] : dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
