// Stand-in for the vendor's soucore ValidateInfo: outcome of a check with its payload and messages.
package kd.scm.soucore.entity;

public class ValidateInfo<T> {
    private final boolean success;
    private final T data;
    private final String message;
    private final String messageInfo;

    /**
     * message: a warning that needs the user's confirmation (null = none); messageInfo: the text shown.
     */
    public ValidateInfo(boolean success, T data, String message, String messageInfo) {
        this.success = success;
        this.data = data;
        this.message = message;
        this.messageInfo = messageInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageInfo() {
        return messageInfo;
    }
}
