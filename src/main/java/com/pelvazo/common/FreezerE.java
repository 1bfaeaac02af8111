package com.pelvazo.common;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Freezer for Externalizable objects, with the string helpers their readExternal and
 * writeExternal share. Strings may be null and of any length.
 */
public class FreezerE<T> extends Freezer<T> {

    public static void writeExternalString(ObjectOutput out, String s) throws IOException {
        out.writeObject(s);
    }

    public static String readExternalString(ObjectInput in) throws IOException, ClassNotFoundException {
        return (String) in.readObject();
    }
}
