package com.motorola.cmp.common;

/**
 * Which FM radio a build has: none, the phone's own tuner, or an external one.
 */
public enum FMType {
    NO_FM, INTERNAL_FM, EXTERNAL_FM
}
