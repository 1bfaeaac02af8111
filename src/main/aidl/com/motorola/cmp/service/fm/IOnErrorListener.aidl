package com.motorola.cmp.service.fm;

/* For imports only: the Java of this interface is hand-written in src/main/java, so the build does
 * not run aidl on this file. */
interface IOnErrorListener {
    void onError(int commandCode, int errorCode, String stackTrace);
}
