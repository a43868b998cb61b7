package io.nirvana.gcp.sdk;

import io.nirvana.gcp.sdk.api.GcpRequest;
import io.nirvana.gcp.sdk.api.GcpResponse;
import io.nirvana.gcp.sdk.exception.ApiException;

/**
 * 消息接收监听
 *
 */
public interface GcpReceiveListener<R extends GcpRequest, T extends GcpResponse> {

    /**
     * 执行接口
     * @param request
     * @return
     * @throws ApiException
     */
    public T execute(R request) throws ApiException;

}
