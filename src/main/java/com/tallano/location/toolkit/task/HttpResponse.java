/*
 * Mutable holder of a network reply: status code, message and JSON body.
 */
package com.tallano.location.toolkit.task;

/**
 * 网络请求结果
 */
public class HttpResponse {
    public int code;
    public String message;
    public String jsonData;
}
