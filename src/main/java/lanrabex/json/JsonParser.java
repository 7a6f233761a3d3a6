package lanrabex.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Reads and writes the SDK's JSON with Gson: fields under their own names, transient fields left
 * out, org.json objects carried as they are.
 */
public final class JsonParser {

    /**
     * One shared instance. Gson can be used from several threads once built.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(JSONObject.class, new TypeAdapter<JSONObject>() {
                @Override
                public void write(JsonWriter out, JSONObject value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        // jsonValue writes the text unquoted, so the object is nested as JSON, not
                        // as a string.
                        out.jsonValue(value.toString());
                    }
                }

                @Override
                public JSONObject read(JsonReader in) throws IOException {
                    // A JSON null must be consumed here, or the reader would be left in front of
                    // it.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // Reads a whole value of any kind. A value that is not an object fails in
                    // JSONObject, and Gson reports it as a JsonParseException.
                    final JsonElement element = com.google.gson.JsonParser.parseReader(in);
                    try {
                        return new JSONObject(element.toString());
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
            })
            .create();

    private JsonParser() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (com.google.gson.JsonParseException e) {
            // Rethrown as the SDK's JsonParseException, with the type and the input text. A null
            // json gives null without throwing.
            throw new JsonParseException("Failed to parse " + type.getSimpleName() + " from " + json, e);
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
