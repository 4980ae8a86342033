/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs operations of one entity in the current process.
 */
public class HRMPOperationServiceImpl {

    private final String entityNumber;

    public HRMPOperationServiceImpl(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Runs the operation on the data entities. "save" writes them through SaveServiceHelper and
     * succeeds with their primary keys.
     * TODO behaviour: the operation plug-ins and validators of the entity are not run yet, and
     * operations other than "save" fail with a message.
     */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            if (dataEntities != null && dataEntities.length > 0) {
                SaveServiceHelper.save(dataEntities);
                for (DynamicObject dataEntity : dataEntities) {
                    result.getSuccessPkIds().add(dataEntity.getPkValue());
                }
            }
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " of " + entityNumber + " is not supported");
        }
        return result;
    }
}
