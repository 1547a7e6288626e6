package app.cache.resources;

/**
 * Layout resource ids. Each value must equal the id the packaged resources give that name;
 * res/values/public.xml pins it there.
 */
public final class LayoutRes {
    public static final int activity_simple_icon_text = 2130968606;
    public static final int activity_support_request = 2130968608;
    public static final int activity_welviza = 2130968609;
    public static final int add_security_dialog = 2130968610;
    public static final int add_security_dialog_title = 2130968611;
    public static final int battery_saver_disabled_dialog = 2130968612;
    public static final int cache_front_button = 2130968613;
    public static final int captive_portal_handler_activity = 2130968614;
    public static final int data_savings_seekbar_preference = 2130968616;
    public static final int data_whitelist_update_activity = 2130968617;
    public static final int debug_details_dialog = 2130968618;
    public static final int debug_info_fragment = 2130968619;
    public static final int debug_totals_row = 2130968620;
    public static final int dialog_title = 2130968636;
    public static final int dns_preference = 2130968637;
    public static final int do_not_warn_list = 2130968638;
    public static final int do_not_warn_list_item = 2130968639;
    public static final int list_domain_item = 2130968647;
    public static final int list_header = 2130968648;
    public static final int manage_space_activity = 2130968649;
    public static final int remove_from_do_not_warn_dialog = 2130968702;
    public static final int remove_from_do_not_warn_dialog_title = 2130968703;
    public static final int remove_warnings_dialog = 2130968704;
    public static final int savings_fragment = 2130968705;
    public static final int secure_wifi_down_notification = 2130968706;
    public static final int settings = 2130968710;
    public static final int setup_wizard = 2130968711;
    public static final int simple_safe_web_activity = 2130968714;
    public static final int simple_secure_wifi_activity = 2130968715;
    public static final int simple_wifi_boost_activity = 2130968716;
    public static final int statistics_fragment_dual = 2130968717;
    public static final int subscriptions_activity = 2130968718;
    public static final int survey_fragment = 2130968720;
    public static final int third_party_licenses = 2130968735;
    public static final int top_savers_view = 2130968736;
    public static final int two_button_dialog = 2130968737;
    public static final int unsecured_wifi_network_activity = 2130968738;
    public static final int webview_fragment = 2130968740;
}
