/*
 * Checked exception carrying an optional error code and message next to the standard exception
 * message; only the code/message constructor sets all three, and the other constructors leave
 * errorCode and errorMessage null until the chained setters fill them.
 */
package io.nirvana.gcp.sdk.exception;

/**
 * 
 * @描述: 供应商服务api异常
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 5347467682156803151L;
    private String errorCode;
    private String errorMessage;

    public ApiException() {

    }

    public ApiException(Exception e) {
        super(e.getMessage());
    }

    public ApiException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Setters return this so code and message can be chained after construction; they never change
     * what getMessage() returns, which is fixed by the super constructor.
     */
    public ApiException setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public ApiException setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
