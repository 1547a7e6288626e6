package dat.session;

import app.util.ChartRenderer;

import com.valsaro.datsdk.jwt.decoder.DecodeException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.EmptyList;

public final class JwtDeserializer implements f.c.d.n_2 {
    @Override
    public Object a(f.c.d.o_2 json, Type typeOfT, f.c.d.m_2 context) {
        // Rejects any element that is not an object with DecodeException.
        if (json instanceof f.c.d.p_2 || !(json instanceof f.c.d.q_2)) {
            throw new DecodeException("The JSON has an invalid format.");
        } else {
            f.c.d.q_2 object = json.g();

            // Reading these claims only confirms they convert to strings; their values are
            // discarded.
            if (object.a.containsKey("iss")) object.a.get("iss").j();
            if (object.a.containsKey("sub")) object.a.get("sub").j();

            Date expiresAt = getDateClaim(object, "exp");

            getDateClaim(object, "nbf");
            getDateClaim(object, "iat");

            if (object.a.containsKey("jti")) object.a.get("jti").j();

            // A missing aud claim stays an immutable empty list.
            List audience = EmptyList.INSTANCE;
            if (object.a.containsKey("aud")) {
                f.c.d.o_2 element = object.a.get("aud");
                Objects.requireNonNull(element);
                // The aud claim may be an array or a single value; either way it becomes a list of
                // strings.
                if (element instanceof f.c.d.l_2) {
                    f.c.d.l_2 array = element.f();
                    int size = array.size();
                    audience = new ArrayList(size);
                    for(int i = 0; i < size; ++i) {
                        audience.add(array.a.get(i).j());
                    }
                } else {
                    audience = ChartRenderer.listOf(element.j());
                }
            }

            Map tree = new HashMap();
            for (Map.Entry<String, f.c.d.o_2> entry : object.entrySet()) {
                String key = entry.getKey();
                f.c.d.o_2 value = entry.getValue();
                tree.put(key, new JsonValueWrapper(value));
            }

            return new JwtPayload2(expiresAt, audience, tree);
        }
    }

    public final Date getDateClaim(f.c.d.q_2 object, String name) {
        if (!object.a.containsKey(name)) {
            return null;
        } else {
            // JWT date claims are in seconds, e.g. 1000 becomes 1,000,000 ms.
            long seconds = object.a.get(name).i();
            // convert to milliseconds
            return new Date(seconds * 1000);
        }
    }
}
