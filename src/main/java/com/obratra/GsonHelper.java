/*
 * Builds a Gson instance that writes java.util.Date values as strings of the form /Date(millis)/
 * and reads them back. When reading, any suffix after the milliseconds that starts with + or - is
 * dropped. getGson registers the serializer and the deserializer for Date on the same builder.
 */
package com.obratra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonHelper {


    public Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DotNetDateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DotNetDateSerializer());

        return gsonBuilder.create();
    }

    public class DotNetDateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null)
                return null;
            else {
                // Example: a Date at 1500000000000 ms becomes "/Date(1500000000000)/". No offset
                // suffix is ever written.
                String dataString = "/Date(" + src.getTime() + ")/";
                return new JsonPrimitive(dataString);
            }
        }
    }

    public class DotNetDateDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return deserializeDate(json, typeOfT, context);
        }

        public Date deserializeDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Date consultDate = null;
            // Any parse failure, such as a non-string element or a non-numeric millisecond part,
            // is printed and yields null instead of throwing. An empty string also yields null.
            try {
                String dateStr = json.getAsString();
                if (!dateStr.isEmpty()) {
                    // Keeps everything after the first '('. With no '(' present, indexOf gives -1,
                    // so the whole string is kept.
                    String millisStr = dateStr.substring(dateStr.indexOf('(') + 1);
                    String dateString;
                    if (dateStr.contains("+")) {
                        dateString = millisStr.substring(0, millisStr.indexOf('+'));
                    } else if (millisStr.indexOf('-', 1) > 0) {
                        dateString = millisStr.substring(0, millisStr.indexOf('-', 1));
                    } else {
                        dateString = millisStr.substring(0, millisStr.indexOf(')'));
                    }
                    consultDate = new Date(Long.parseLong(dateString));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return consultDate;
        }
    }
}
