/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation a form runs (save, delete, refresh, ...): its key and its option variables. */
public abstract class AbstractOperate {

    private String operateKey;
    private OperateOption option;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The option handed to the operation service (variables set by plug-ins before it runs). */
    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }
}
