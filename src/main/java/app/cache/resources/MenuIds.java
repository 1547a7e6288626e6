/*
 * Integer resource ids for five menus, assigned in a static block, so callers read them at
 * runtime.
 */
package app.cache.resources;

public final class MenuIds {

  public static final int help_only;
  public static final int pr_only;
  public static final int do_not_warn_list_menu;
  public static final int activity_welviza;
  public static final int activity_debug;

  static {
    help_only = 2131623939;
    pr_only = 2131623940;
    do_not_warn_list_menu = 2131623938;
    activity_welviza = 2131623936;
    activity_debug = 2131623937;
  }
}
