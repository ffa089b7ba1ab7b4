package com.tallano.location.toolkit.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableUtils {

    /**
     * @return the object's bytes, or null when it cannot be serialized
     */
    public static byte[] toSerializable(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // Taken after close, so the stream's buffered block data is included.
            return bytes.toByteArray();
        } catch (Exception e) {
            LogUtil.e("WzException", e.toString());
        }
        // Any failure gives null, e.g. an object that is not Serializable.
        return null;
    }

    /**
     * @return the object read from the bytes, or null for null, unreadable bytes or another type
     */
    public static <T> T getFromSerializableBytes(byte[] bytes, Class<T> clazz) {
        if (bytes == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object object = in.readObject();
            in.close();
            // An object of another class gives null rather than a ClassCastException.
            return clazz.isInstance(object) ? clazz.cast(object) : null;
        } catch (Exception e) {
            LogUtil.e("WzException", e.toString());
        }
        return null;
    }
}
