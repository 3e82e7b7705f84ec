/*
 * Holds the base path that the service's request URLs are built on.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.util.Crypto;

public class ServerUrls {
    
    protected static final String baseUrl = cn.m4399.operate.ApiUrls.BASE_URL + "tempaccount/";
    
}
