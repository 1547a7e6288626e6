/*
 * Holds an immutable pair of name and value strings.
 */
package app.cache.handler;

public class NameValuePair {

  public final String name;
  public final String value;

  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
