// Stand-in for the host platform's AbstractOperationServicePlugIn: the server side of an operation, named in the metadata.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    /** The option the operation was invoked with; variables set here reach afterDoOperation. */
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The operation's work on its bills; a KDException fails the operation with its message. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
