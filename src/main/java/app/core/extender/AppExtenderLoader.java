package app.core.extender;

/**
 * Loads an account's extender by the class name its app config gives.
 */
public final class AppExtenderLoader {

    private AppExtenderLoader() {
    }

    public static AppExtender load(String importName)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return (AppExtender) Class.forName(importName).newInstance();
    }
}
