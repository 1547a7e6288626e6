/*
 * Declares no methods; DatabaseOpenHelper implements it and SqliteDatabase takes it as listener.
 */
package app.client;

public interface Migration {

}
