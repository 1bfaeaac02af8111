package com.pelvazo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns objects into bytes and back with Java serialization, for storing them in database blobs.
 */
public class Freezer<T> {

    /** o must be Serializable (or Externalizable). */
    public byte[] freeze(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public T thaw(byte[] b) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
        try {
            return (T) in.readObject();
        } finally {
            in.close();
        }
    }
}
