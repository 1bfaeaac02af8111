package com.motorola.cmp.common;

/**
 * The app's name for the shared task class; Status and every member come from it.
 */
public abstract class UserTask<Params, Progress, Result>
        extends com.pelvazo.common.concurrent.UserTask<Params, Progress, Result> {
}
