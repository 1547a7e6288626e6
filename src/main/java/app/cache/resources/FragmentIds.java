/*
 * Integer resource ids for the help, settings and four simple preference fragments.
 */
package app.cache.resources;

public final class FragmentIds {
  public static final int help;
  public static final int settingsfragment;
  public static final int simple_data_saver_preference_fragment;
  public static final int simple_safe_web_preference_fragment;
  public static final int simple_secure_wifi_preference_fragment;
  public static final int simple_wifi_boost_preference_fragment;

  static {
    // These are assigned in a static initializer rather than inline, so Java does not treat them
    // as compile-time constants and callers read them at runtime instead of copying the numbers.
    help = 2132082690;
    settingsfragment = 2132082692;
    simple_data_saver_preference_fragment = 2132082693;
    simple_safe_web_preference_fragment = 2132082694;
    simple_secure_wifi_preference_fragment = 2132082695;
    simple_wifi_boost_preference_fragment = 2132082696;
  }
}
