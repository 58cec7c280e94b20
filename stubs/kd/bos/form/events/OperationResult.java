// Stand-in for the host platform's OperationResult.
package kd.bos.form.events;

public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
