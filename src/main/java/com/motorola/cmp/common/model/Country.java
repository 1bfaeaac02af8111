/*
 * Immutable record pairing a country code with its display name and flag URL, all set once in the
 * constructor.
 */
package com.motorola.cmp.common.model;

public class Country {

    public final String countryCode;
    public final String name;
    public final String flagUrl;

    public Country(String countryCode, String name, String flagUrl) {
        this.countryCode = countryCode;
        this.name = name;
        this.flagUrl = flagUrl;
    }

}
