package com.prilaren.feedback.http;

/**
 * Why a request of HttpClient failed: the request could not be built, the network failed, or the
 * server's answer was not a usable (2xx) response.
 */
public enum ErrorCode {
    ParameterConstructError,
    NetwordError,
    ResponseParseError
}
