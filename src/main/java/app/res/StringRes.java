package app.res;

/**
 * String resource ids of the statistics texts. Each value must equal the id the packaged resources
 * give that name; res/values/public.xml pins it there.
 */
public final class StringRes {
    public static final int stats_speed_avg_objects = 2131296520;
    public static final int stats_speed_net_thruput = 2131296521;
    public static final int stats_speed_thruput_increase = 2131296522;
    public static final int stats_speed_total_thruput = 2131296523;
}
