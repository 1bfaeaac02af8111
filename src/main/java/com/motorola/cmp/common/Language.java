/*
 * Pairs a display description with a code, and treats two instances as equal whenever their codes
 * match, ignoring descriptions.
 */
package com.motorola.cmp.common;

public class Language {
    public String languageDescription;
    public String languageCode;

    public Language(String languageDescription, String languageCode) {
        this.languageDescription = languageDescription;
        this.languageCode = languageCode;
    }

    @Override
    public String toString() {
        // A description of "English" and a code of "en" give "English(en)".
        return languageDescription + "(" + languageCode + ")";
    }

    @Override
    public boolean equals(Object input) {
        boolean ret = false;
        if (input instanceof Language) {
            Language other = (Language) input;
            if (languageCode == null ? other.languageCode == null
                    : languageCode.equals(other.languageCode)) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Hashes the code alone, to match equals; a null code hashes to 0.
        return languageCode == null ? 0 : languageCode.hashCode();
    }
}
