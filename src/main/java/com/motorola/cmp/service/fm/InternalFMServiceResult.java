package com.motorola.cmp.service.fm;

/* A reply of the native FM service to one command, as handed to blockForCommand. */
public class InternalFMServiceResult {
    public final int cmd;
    public final boolean success;
    public final String result;

    public InternalFMServiceResult(int cmd, boolean success, String result) {
        this.cmd = cmd;
        this.success = success;
        this.result = result;
    }
}
