/*
 * Base for typed requests: each subclass names its API method and response class, and supplies
 * check() for its own rule validation. A test flag, false by default, is carried alongside.
 */
package io.nirvana.gcp.sdk.api;

import io.nirvana.gcp.sdk.exception.ApiRuleException;

/**
 * desc: 通用request，任何需要额外进行特殊处理的request都必须继承
 */
public abstract class GcpRequest<T extends GcpResponse> {

    private Boolean isTest = Boolean.FALSE;

    public abstract String getApiMethodName();

    public abstract Class<T> getResponseClass();

    public abstract void check() throws ApiRuleException;

    public GcpRequest setTest(Boolean test) {
        isTest = test;
        return this;
    }

    public Boolean getIsTest() {
        return isTest;
    }
}
