/*
 * Updates an AppRestrictionFilter's allowed and blocked id sets when an app's PromptRecord event
 * arrives. With flag true, the event's count is added to each set whose configured list, read
 * fresh from the global config, contains the event key; with flag false, the count is removed from
 * both sets. Nothing happens while allowedAppIds is null.
 */
package app.di;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.handler.AppRestrictionFilter;
import app.cache.manager.StateEventHandler;
import app.preferences.PromptRecord;

public class RestrictNetworkListener extends StateEventHandler {

    public final AppRestrictionFilter filter;

    public RestrictNetworkListener(AppModule appModule, AppRestrictionFilter filter) {

        this.filter = filter;
    }

    @Override
    public void handleEvent(PromptRecord event) {
        AppRestrictionFilter filter = this.filter;
        MoboConfig api = MoboConfigInstance.get();
        final String configKey = event.key;
        final Boolean newValue = event.flag;
        final int hash = event.count;
        if (filter.allowedAppIds != null) {
            // newValue is a Boolean, so a null flag would throw NullPointerException when unboxed
            // here.
            if (newValue) {
                // The whitelist is only iterated when configured, like the blacklist below.
                if (api.getGlobal().getRestrictNetworkConfig().getAppWhitelist() != null) {
                    // A key present in both configured lists is added to both sets; break stops
                    // after the first match in each list.
                    for (String s : api.getGlobal().getRestrictNetworkConfig().getAppWhitelist()) {
                        if (s.equals(configKey)) {
                            AppRestrictionFilter.logger.warn("Adding app to whitelist: {}", configKey);
                            filter.allowedAppIds.add(hash);
                            break;
                        }
                    }
                }

                if (api.getGlobal().getRestrictNetworkConfig().getAppBlacklist() != null) {

                    for (String s : api.getGlobal().getRestrictNetworkConfig().getAppBlacklist()) {
                        if (s.equals(configKey)) {
                            AppRestrictionFilter.logger.warn("Adding app to blacklist: {}", configKey);
                            filter.blockedAppIds.add(hash);
                            break;
                        }
                    }
                }
            } else {
                // Removal needs no config lookup. The count is dropped from both sets, and a log
                // line is written only when it was present.
                if (filter.allowedAppIds.remove(hash)) {
                    AppRestrictionFilter.logger.warn("Removing app from whitelist: {}", configKey);
                }
                if (filter.blockedAppIds != null) {
                    if (filter.blockedAppIds.remove(hash)) {
                        AppRestrictionFilter.logger.warn("Removing app from blacklist: {}", configKey);
                    }
                }
            }
        }

    }

}
