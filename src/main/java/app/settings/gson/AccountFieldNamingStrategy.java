package app.settings.gson;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * JSON names of the console's messages: the Java field name without a leading underscore.
 */
public class AccountFieldNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field f) {
        String name = f.getName();
        return name.startsWith("_") ? name.substring(1) : name;
    }
}
