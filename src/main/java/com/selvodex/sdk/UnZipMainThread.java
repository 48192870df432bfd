package com.selvodex.sdk;

/**
 * Has no fields and no constructors beyond the default one.
 */
public class UnZipMainThread extends Thread {
}
