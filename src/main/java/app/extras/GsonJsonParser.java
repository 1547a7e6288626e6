package app.extras;

import com.google.gson.JsonParseException;
import com.velledex.agent.messaging.model.ConfigurationSettings;
import com.velledex.utilities.logging.MoboLogger;

import app.settings.gson.AccountFieldNamingStrategy;
import app.settings.gson.ConfigurationSettingsDeserializer;
import data.node.JsonArray;
import data.node.JsonObject;
import data.node.JsonParser2;

import f.c.d.i_2;
import f.c.d.j_2;
import f.c.d.l_2;
import f.c.d.m_2;
import f.c.d.n_2;
import f.c.d.o_2;
import f.c.d.q_2;
import f.c.d.r_2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/** Wrapper around Gson instance. */
public class GsonJsonParser implements JsonParser2 {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(GsonJsonParser.class.getSimpleName());

    /**
     * One parser and one configured instance are reused for every call.
     */
    public final r_2 parser = new r_2();
    public i_2 gson;

    public GsonJsonParser() {
        j_2 builder = new j_2();
        builder.b(ConfigurationSettings.class, new ConfigurationSettingsDeserializer());
        builder.c = new AccountFieldNamingStrategy();
        // Dates are read from the numeric value of the JSON element, not from the pattern string
        // set below.
        builder.b(Date.class, new n_2() {
            @Override
            public Object a(o_2 json, Type typeOfT, m_2 context)
                    throws JsonParseException {
                return new Date(json.h().i());
            }
        });
        builder.h = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        builder.g = true;
        gson = builder.a();
    }

    @Override
    public <T> LinkedList<T> getLinkedList(String json, Class<T> clazz) {
        o_2 jsonElement = parser.b(json);
        if (!(jsonElement instanceof l_2)) {
            throw new RuntimeException("Not an array.");
        }
        l_2 array = (l_2) jsonElement;
        // An empty array returns a new empty list without converting anything.
        if (array.size() < 1) {
            return new LinkedList<>();
        }
        LinkedList<T> res = new LinkedList<>();
        for (o_2 element : array) {
            // addFirst reverses the order: [a, b, c] in the JSON yields [c, b, a].
            res.addFirst(gson.b(element, clazz));
        }
        return res;
    }

    @Override
    public <T> List<T> getList(String json, Class<T> clazz) {
        o_2 jsonElement = parser.b(json);
        if (!(jsonElement instanceof l_2)) {
            throw new RuntimeException("Not an array.");
        }
        l_2 array = (l_2) jsonElement;
        if (array.size() < 1)
            return new ArrayList<>();
        List<T> res = new ArrayList<>(array.size());
        for (o_2 element : array)
            res.add(gson.b(element, clazz));
        return res;
    }

    @Override
    public JsonArray getArray(String json) {
        o_2 obj = parser.b(json);
        if (!(obj instanceof l_2))
            throw new RuntimeException("Unexpected json type");
        return new GsonArrayNode(obj.f());
    }

    @Override
    public JsonObject getObject(String json) {
        o_2 obj = parser.b(json);
        if (!(obj instanceof q_2))
            throw new RuntimeException("Unexpected json type");
        return new GsonObjectNode(obj.g());
    }

    @Override
    public<T> T getAs(String json, Class<T> clazz) {
        // Unlike the other methods there is no type check up front; conversion errors come from
        // the parser.
        Object obj = gson.e(json, clazz);
        return f.c.a.b.d.m.r.a.I1(clazz).cast(obj);
    }

    @Override
    public String toJson(Object object) {
        return gson.j(object);
    }
}
