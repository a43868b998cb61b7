/*
 * Runs a call described either by a typed GcpRequest or by a GcpBaseParam, returning a typed
 * result or a raw string.
 */
package io.nirvana.gcp.sdk.api;

import io.nirvana.gcp.sdk.exception.ApiException;

public interface GcpClient {

    <T extends GcpResponse> GcpBaseResult<T> execute(GcpRequest<T> request) throws ApiException;

    <T> GcpBaseResult<T> execute(GcpBaseParam param, Class<T> responseClass) throws ApiException;

    String execute(GcpBaseParam param) throws ApiException;
}
