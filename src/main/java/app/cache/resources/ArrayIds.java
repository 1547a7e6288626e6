/*
 * Integer resource ids for string arrays, mostly in names/values pairs that back list choices and
 * their stored values, plus URL lists and dev or non-dev server region variants.
 */
package app.cache.resources;

public final class ArrayIds {


    /**
     * A values id is usually one above its names id, e.g. cache_percent_names 2130903042 and
     * cache_percent_values 2130903043. signal_level_names has no values entry, and admin_urls and
     * download_urls stand alone.
     */
    public static final int admin_urls = 2130903040;
    public static final int cache_percent_names = 2130903042;
    public static final int cache_percent_values = 2130903043;
    public static final int data_savings_level_names = 2130903046;
    public static final int data_savings_level_values = 2130903047;
    public static final int debug_names = 2130903048;
    public static final int debug_values = 2130903049;
    public static final int download_urls = 2130903051;


    public static final int log_level_names = 2130903053;
    public static final int log_level_values = 2130903054;


    public static final int mmc_names = 2130903055;
    public static final int mmc_values = 2130903056;


    public static final int safe_dns_names = 2130903057;
    public static final int safe_dns_values = 2130903058;
    public static final int safe_web_names = 2130903059;
    public static final int safe_web_values = 2130903060;
    public static final int server_region_names = 2130903061;



    /**
     * The _nondev pair sits next to the plain server region pair, with names 2130903061 and
     * 2130903062 and values 2130903063 and 2130903064.
     */
    public static final int server_region_names_nondev = 2130903062;


    public static final int server_region_values = 2130903063;



    public static final int server_region_values_nondev = 2130903064;


    public static final int signal_level_names = 2130903065;


    public static final int wifi_networks_to_secure_names = 2130903068;
















    public static final int wifi_networks_to_secure_values = 2130903069;

}
