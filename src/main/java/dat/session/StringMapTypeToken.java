package dat.session;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * We're looking to deserialize to a Map<String, String>, so construct the type object ("token")
 */
public final class StringMapTypeToken extends TypeToken<Map<String, ? extends String>> {}
