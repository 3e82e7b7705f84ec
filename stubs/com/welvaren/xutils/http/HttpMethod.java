// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (HttpRequest.HttpMethod).
package com.welvaren.xutils.http;

public enum HttpMethod {
    /**
     * Only GET in this stub; xUtils-2's HttpMethod also has POST, PUT, DELETE and others.
     */
    GET
}
