/*
 * Lists six HTTP request methods as enum constants.
 */
package com.welnerio.cl.yj.comm.network.http;

public enum HttpMethod {
    HEAD, TRACE, POST, PUT, GET, DELETE
}
