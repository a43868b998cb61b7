/*
 * Marker base type that bounds the response types of GcpRequest.
 */
package io.nirvana.gcp.sdk.api;

import java.io.Serializable;

/**
 * desc: 通用response
 */
public abstract class GcpResponse implements Serializable {

    private static final long serialVersionUID = 3203328412163730737L;
}
