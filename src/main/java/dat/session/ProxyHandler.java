/*
 * Gson TypeToken subclass whose superclass type argument records AppModule at runtime.
 */
package dat.session;

import app.di.AppModule;

import com.google.gson.reflect.TypeToken;

public final class ProxyHandler extends TypeToken<AppModule> {

}
