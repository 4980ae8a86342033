/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Base of HR operation plug-ins. The operation that runs the plug-in sets its option, then calls
 * onAddValidators and, inside the transaction, beginOperationTransaction.
 */
public class HRDataBaseOp {

    private OperateOption option;

    /** The option of the running operation (never null). */
    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    /** Set by the operation before it calls the plug-in. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Called when the operation gathers its validators. */
    public void onAddValidators(AddValidatorsEventArgs args) {
    }

    /** Called inside the operation's transaction, before its data entities are written. */
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    }
}
