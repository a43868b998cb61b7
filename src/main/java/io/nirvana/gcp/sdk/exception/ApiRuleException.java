/*
 * Validation variant of ApiException, always built with both an error code and an error message.
 */
package io.nirvana.gcp.sdk.exception;

/** 
 * @描述: 供应商服务校验异常
 */
public class ApiRuleException extends ApiException {
    
	private static final long serialVersionUID = 8250413516396389993L;
	
	public ApiRuleException(String errCode, String errMsg){
        super(errCode, errMsg);
    }
}
