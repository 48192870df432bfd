package com.selvodex.sdk;

/**
 * Made by the launch screen, which calls nothing on it; only its default constructor is used.
 */
public class HttpRequestor {
}
