/* Stand-in of the host platform API (kd.bos): serialization: Base64 of Java serialization, gson JSON. */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.google.gson.Gson;

public class SerializationUtils {
    public static String serializeToBase64(Object obj) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("serialize failed: " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException("deserialize failed: " + e, e);
        }
    }

    public static String toJsonString(Object obj) {
        return new Gson().toJson(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
