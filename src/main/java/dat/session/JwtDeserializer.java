/*
 * Gson deserializer that turns a JWT payload object into a DecodedJwtPayload carrying the exp
 * claim as a Date, the audience as a list of strings and every member wrapped in JsonValueWrapper.
 * The iss, sub, nbf, iat and jti claims are read and their values discarded.
 */
package dat.session;

import app.util.ChartRenderer;

import com.valsaro.datsdk.jwt.decoder.DecodeException;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.EmptyList;

public final class JwtDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Anything other than a JSON object, JSON null included, is rejected with DecodeException.
        if (json instanceof JsonNull || !(json instanceof JsonObject)) {
            throw new DecodeException("The JSON has an invalid format.");
        } else {
            JsonObject object = json.getAsJsonObject();

            if (object.has("iss")) object.get("iss").getAsString();
            if (object.has("sub")) object.get("sub").getAsString();

            // If exp is absent, the expiration is null.
            Date expiresAt = getDateClaim(object, "exp");

            getDateClaim(object, "nbf");
            getDateClaim(object, "iat");

            if (object.has("jti")) object.get("jti").getAsString();

            // An absent aud yields an empty list, an array yields its elements as strings in
            // order, and any other value yields a one-element list.
            List audience = EmptyList.INSTANCE;
            if (object.has("aud")) {
                JsonElement element = object.get("aud");
                Objects.requireNonNull(element);
                if (element instanceof JsonArray) {
                    JsonArray array = element.getAsJsonArray();
                    int size = array.size();
                    audience = new ArrayList(size);
                    for(int i = 0; i < size; ++i) {
                        audience.add(array.get(i).getAsString());
                    }
                } else {
                    audience = ChartRenderer.listOf(element.getAsString());
                }
            }

            Map tree = new HashMap();
            // Every member is wrapped under its key, including the registered claims read above.
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                tree.put(key, new JsonValueWrapper(value));
            }

            return new DecodedJwtPayload(expiresAt, audience, tree);
        }
    }

    /**
     * Reads a numeric claim in seconds and returns it as a Date, or null when the claim is
     * missing; e.g. 1500 becomes a Date of 1500000 milliseconds.
     */
    public final Date getDateClaim(JsonObject object, String name) {
        if (!object.has(name)) {
            return null;
        } else {
            long seconds = object.get(name).getAsLong();
            // convert to milliseconds
            return new Date(seconds * 1000);
        }
    }
}
