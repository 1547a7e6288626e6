/*
 * Maps each MelvinorPreference to a default PreferenceValue by switching on the enum ordinal
 * inside resolve. Each call first reads the current global configuration from MoboConfigInstance.
 * Entries backed by that configuration are built fresh on each call and tagged DYNAMIC. Fixed
 * defaults mostly come from the shared STATIC constants declared at the top of the class, so every
 * caller of those cases gets the same object. A few cases build values from the clock, from the
 * static ConfigurationManager.allowRoutes flag, or from MoboConfig's current version. Any ordinal
 * without a case yields null.
 */
package app.preferences;

import com.velledex.common.config.BandwidthManagementConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.PreferenceValue;

import app.util.text.TextBuilders;

import java.util.HashSet;

import static com.velledex.utilities.PreferenceValue.Dynamic.DYNAMIC;
import static com.velledex.utilities.PreferenceValue.Dynamic.STATIC;

/**
 * Resolves the value of a single preference.  For static preferences, the value is instantly returned.  For
 * dynamic values, the value is determined via processed configurations.
 */
public class PreferenceResolver
{
  /**
   * Shared STATIC defaults, created once when the class loads; every case that returns one of
   * these hands back the same instance rather than a new PreferenceValue.
   */
  public static final PreferenceValue emptyString = new PreferenceValue(STATIC, "");
  /**
   * The cast makes the call use the constructor that takes a String, so this value carries a
   * String-typed null.
   */
  public static final PreferenceValue nullString  = new PreferenceValue(STATIC, (String)null);
  /**
   * zeroInt wraps an int and zeroLong wraps a long, so the two are not interchangeable: a case
   * that returns zeroInt gives callers an Integer zero, and zeroLong gives a Long zero.
   */
  public static final PreferenceValue zeroInt     = new PreferenceValue(STATIC, 0);
  public static final PreferenceValue zeroLong    = new PreferenceValue(STATIC, 0L);
  /**
   * Long minus one, used by cases 45, 56, 115, 116, 166 and 279; cases 183 and 184 build their own
   * int minus one instead.
   */
  public static final PreferenceValue minusOneLong = new PreferenceValue(STATIC, -1L);
  public static final PreferenceValue falseValue  = new PreferenceValue(STATIC, false);
  public static final PreferenceValue trueValue   = new PreferenceValue(STATIC, true);
  /**
   * One raw HashSet backs this constant, so every case returning emptySet (13, 51, 55, 87, 130 and
   * others) hands out the same set object; a change made to it through one result would be seen
   * through all the others.
   */
  public static final PreferenceValue emptySet  = new PreferenceValue(STATIC, new HashSet());
  /**
   * Returned only by case 11, when ConfigurationManager.allowRoutes is true.
   */
  public static final PreferenceValue nineInt     = new PreferenceValue(STATIC, 9);
  /**
   * Same object as zeroLong, not a copy, so case 190 returns exactly the instance that the
   * zeroLong cases return.
   */
  public static final PreferenceValue fallbackLong = zeroLong;
  /**
   * Read by cases 33 to 35 and 48 on every call, so those values reflect the moment of resolution
   * rather than class load; case 53 reads System.currentTimeMillis directly instead.
   */
  public final Clock timeSource = new WallClock();

  /**
   * Maps a preference to its value by ordinal. Configuration-backed values are tagged DYNAMIC and
   * fixed defaults STATIC. Ordinals with no case, such as 20 to 22, 28, 37 and 42, fall through
   * and return null. Reordering or inserting constants in MelvinorPreference shifts every case
   * below the change.
   */
  public PreferenceValue resolve(final MelvinorPreference preference)
  {
    // Fetched once per call, before the switch, even for cases that return only constants; several
    // later cases call MoboConfigInstance.get().getGlobal() again instead of using this local.
    GlobalConfig global = MoboConfigInstance.get().getGlobal();
    // Cases follow the ordinal of MelvinorPreference.
    switch (preference.ordinal())
    {
      // DYNAMIC results wrap whatever the getter returns at this moment; e.g. if isSaveToSdCard()
      // is true, case 0 yields a new DYNAMIC value holding true.
      case 0:
        return new PreferenceValue(DYNAMIC, global.isSaveToSdCard());
      case 1:
        return emptyString;
      case 2:
        return emptyString;
      case 3:
        return falseValue;
      case 4:
        return new PreferenceValue(DYNAMIC, global.isEnableOnReboot());
      case 5:
        return new PreferenceValue(DYNAMIC, global.getLogLevel());
      case 6:
        return new PreferenceValue(DYNAMIC, global.isEnabledDefault());
      case 7:
        return trueValue;
      case 8:
        return zeroInt;
      case 9:
        return falseValue;
      case 10:
        return new PreferenceValue(DYNAMIC, global.getDynamicCacheTotalSizePercentDefault());
      case 11:
        // The static flag is read at call time, so the result can change between calls even though
        // both outcomes are STATIC: allowRoutes true gives nine, false gives zero.
        return ConfigurationManager.allowRoutes ? nineInt : zeroInt;
      case 12:
        return falseValue;
      case 13:
        return emptySet;
      case 14:
        return falseValue;
      case 15:
        return falseValue;
      case 16:
        return falseValue;
      case 17:
        return zeroInt;
      case 18:
        return zeroInt;
      case 19:
        return zeroLong;
      case 23:
        return new PreferenceValue(DYNAMIC, global.isEnableChromeDataCompressionProxyCaching());
      case 24:
        return new PreferenceValue(DYNAMIC, global.isShowNotificationBar());
      case 25:
        return new PreferenceValue(DYNAMIC, global.isPerSiteShowing());
      case 26:
        return falseValue;
      case 27:
        return falseValue;
      case 29:
        return new PreferenceValue(DYNAMIC, global.isUseProcReader());
      case 30:
        return new PreferenceValue(DYNAMIC, global.isPostUsageStatsDefault());
      case 31:
        return zeroLong;
      case 32:
        return new PreferenceValue(DYNAMIC, global.getStatsEnabled());
      case 33:
        // Cases 33 to 35 each build a new STATIC value from the current time, whereas case 48
        // wraps the same kind of reading but tags it DYNAMIC.
        return new PreferenceValue(STATIC, timeSource.now());
      case 34:
        return new PreferenceValue(STATIC, timeSource.now());
      case 35:
        return new PreferenceValue(STATIC, timeSource.now());
      case 36:
        return new PreferenceValue(DYNAMIC, global.isAutoUpdate());
      case 38:
        return nullString;
      case 39:
        return nullString;
      case 40:
        return falseValue;
      case 41:
        return new PreferenceValue(DYNAMIC, global.getServerRegion());
      case 43:
        return zeroLong;
      case 44:
        // A new DYNAMIC value holding a long zero; it is a different object from zeroLong and
        // carries a different tag.
        return new PreferenceValue(DYNAMIC, 0L);
      case 45:
        return minusOneLong;
      case 46:
        return emptyString;
      case 47:
        return emptyString;
      case 48:
        return new PreferenceValue(DYNAMIC, timeSource.now());
      case 49:
        return new PreferenceValue(DYNAMIC, global.isWifiVideoThrottlingEnabled());
      case 50:
        return new PreferenceValue(DYNAMIC, global.getMaxKbps());
      case 51:
        return emptySet;
      case 52:
        return falseValue;
      case 53:
        // Wall-clock milliseconds since the epoch, taken at the moment of the call.
        return new PreferenceValue(DYNAMIC, System.currentTimeMillis());
      case 54:
        return zeroInt;
      case 55:
        return emptySet;
      case 56:
        return minusOneLong;
      case 57:
        return zeroLong;
      case 58:
        return new PreferenceValue(DYNAMIC, global.getDebugMode());
      case 59:
        return new PreferenceValue(DYNAMIC, global.getLicenseActive());
      case 60:
        return zeroLong;
      case 61:
        return zeroLong;
      case 62:
        return falseValue;
      case 63:
        return falseValue;
      case 64:
        return falseValue;
      case 65:
        return trueValue;
      case 66:
        return emptyString;
      case 67:
        return nullString;
      case 68:
        return new PreferenceValue(DYNAMIC, global.isDuplicateResponseDetection());
      // Cases 69 and 93 use the same expression: with isHideDataSaver() true the level is forced
      // to "0" and the optimize config is not read; otherwise it is the configured optimize level.
      case 69:
        // "0" when the data saver is hidden
        return new PreferenceValue(DYNAMIC, (global.isHideDataSaver()) ? "0" : global.getOptimizeConfig().getLevel());
      case 70:
        // Taken from the configuration, but tagged STATIC rather than DYNAMIC.
        return new PreferenceValue(STATIC, global.getOptimizeConfig().isRoamingOnly());
      case 71:
        // True only when Wi-Fi privacy is on and ValroVo is not hidden; e.g. wifiPrivacy true with
        // hideValroVo true yields false.
        return new PreferenceValue(DYNAMIC, (global.isWifiPrivacy()) && !global.isHideValroVo());
      case 72:
        return trueValue;
      case 73:
        return falseValue;
      case 74:
        return new PreferenceValue(DYNAMIC, global.getAutoSecureMode());
      case 75:
        return emptyString;
      case 76:
        return new PreferenceValue(DYNAMIC, global.getDns().getDefaultEntry());
      case 77:
        // All three conditions must hold; hiding safe web forces false even when DNS is enabled
        // and available, and && stops at the first false, so later getters are skipped.
        return new PreferenceValue(DYNAMIC, global.getDns().isEnabled() && global.getDns().isAvailable()
                && !global.isHideSafeWeb());
      case 78:
        return falseValue;
      case 79:
        return new PreferenceValue(DYNAMIC, global.getDns().getMethod());
      case 80:
        return emptyString;
      case 81:
        return emptyString;
      case 82:
        return emptyString;
      case 83:
        return emptyString;
      case 84:
        return falseValue;
      case 85:
        return falseValue;
      case 86:
        // Read from the configuration but tagged STATIC.
        return new PreferenceValue(STATIC, global.isActivateValroVoPurchasing());
      case 87:
        return emptySet;
      case 88:
        // Like case 77, but for the blacklist: enabled, not hidden and available must all be true,
        // checked in that order with short-circuiting.
        return new PreferenceValue(DYNAMIC, global.getBlacklistConfig().isEnabled() && !global.isHideSafeWeb()
                && global.getBlacklistConfig().isAvailable());
      case 89:
        // Reads the category straight from the blacklist config, with no check of the enabled or
        // hidden flags used by case 88.
        return new PreferenceValue(DYNAMIC, global.getBlacklistConfig().getBlacklistCategory());
      case 90:
        // Cases 90 and 91 expose the same setting: 90 keeps the getter's raw value as DYNAMIC, and
        // 91 turns it into its string form, tagged STATIC.
        return new PreferenceValue(DYNAMIC, global.getNetworksToSecureLevel());
      case 91:
        return new PreferenceValue(STATIC,
                TextBuilders.newStringBuilder("").append(global.getNetworksToSecureLevel()).toString());
      case 92:
        return falseValue;
      case 93:
        // "0" when the data saver is hidden
        return new PreferenceValue(DYNAMIC, (global.isHideDataSaver()) ? "0" : global.getOptimizeConfig().getLevel());
      case 94:
        return falseValue;
      case 95:
        return falseValue;
      case 96:
        return emptyString;
      case 97:
        return falseValue;
      case 98:
        return zeroLong;
      case 99:
        return new PreferenceValue(DYNAMIC, global.getAllowWifiCompression());
      case 100:
        return falseValue;
      case 101:
        return falseValue;
      case 102:
        return new PreferenceValue(DYNAMIC, global.getDataWhitelistConfigHashCode());
      case 103:
        return falseValue;
      case 104:
        return falseValue;
      case 105:
        // names of the enabled bandwidth management entries
        HashSet<String> apps = new HashSet<String>();
        // When no bandwidth management map is configured, the result is an empty set rather than
        // null; this set is new on each call, unlike the shared emptySet.
        if(global.getBandwidthManagement() != null)
        {
          // Only the map's values are walked; keys are ignored.
          for(BandwidthManagementConfig bandwidthManagementConfig : global.getBandwidthManagement().values())
          {
            // Disabled entries are skipped, and because the result is a set, two enabled entries
            // with the same name collapse into one; e.g. A enabled, B disabled and a second A
            // enabled gives {A}.
            if(bandwidthManagementConfig.isEnabled())
              apps.add(bandwidthManagementConfig.getName());
          }
        }
        return new PreferenceValue(DYNAMIC, apps);
      case 106:
        return emptyString;
      case 107:
        return falseValue;
      case 108:
        return zeroLong;
      case 109:
        return falseValue;
      case 110:
        return falseValue;
      case 111:
        return falseValue;
      case 112:
        return emptyString;
      case 113:
        return falseValue;
      case 114:
        return nullString;
      case 115:
        return minusOneLong;
      case 116:
        return minusOneLong;
      case 117:
        // Cases 117 and 120 read the same load-balancing flag, but 120 also forces false when
        // Wi-Fi boost is hidden; likewise 118 and 121 return the same percent, and 119 and 124 the
        // same autoswitch flag.
        return new PreferenceValue(DYNAMIC, global.getWifiBonding().isLBenabled());
      case 118:
        return new PreferenceValue(DYNAMIC, global.getWifiBonding().getLBpercent());
      case 119:
        return new PreferenceValue(DYNAMIC, global.getWifiBonding().isEnableQualityAutoswitch());
      case 120:
        return new PreferenceValue(DYNAMIC, global.getWifiBonding().isLBenabled() && !global.isHideWifiBoost());
      case 121:
        return new PreferenceValue(DYNAMIC, global.getWifiBonding().getLBpercent());
      case 122:
        // Fetches the global configuration again instead of using the local read at the top of the
        // method.
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getLBwifiThreshold());
      case 123:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isLBRoaming());
      case 124:
        return new PreferenceValue(DYNAMIC, global.getWifiBonding().isEnableQualityAutoswitch());
      case 125:
        return new PreferenceValue(DYNAMIC, global.getWifiBonding().isResetHandlersOnSwitch());
      case 126:
        // True only when double tap is on and Wi-Fi boost is not hidden.
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isDoubleTap()
                && !global.isHideWifiBoost());
      case 127:
        // The int threshold is returned as text; e.g. a minimum RSSI of -70 becomes "-70".
        return new PreferenceValue(DYNAMIC, Integer.toString(MoboConfigInstance.get().getGlobal().getWifiBonding().getDTminRssi()));
      case 128:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiConnectionsThreshold());
      case 129:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiReadsThreshold());
      case 130:
        return emptySet;
      case 131:
        return emptySet;
      case 132:
        return falseValue;
      case 133:
        return falseValue;
      case 134:
        return falseValue;
      case 135:
        return zeroInt;
      case 136:
        return zeroLong;
      case 137:
        return new PreferenceValue(DYNAMIC, global.getUpdateNotificationIntervalTime());
      case 138:
        // Taken from MoboConfig's static current version, not from the global config.
        return new PreferenceValue(DYNAMIC, MoboConfig.getCurrentVersion());
      case 139:
        // Read from the configuration but tagged STATIC.
        return new PreferenceValue(STATIC, global.getFreePeriod());
      case 140:
        // Chains through getMmcConfig() with no null check, as do the other nested config reads
        // such as getDns(), getWifiBonding() and getBillingConfig().
        return new PreferenceValue(DYNAMIC, global.getMmcConfig().getHostAddr());
      case 141:
        return new PreferenceValue(DYNAMIC, global.getDownloadUrl());
      case 142:
        return new PreferenceValue(DYNAMIC, global.getProblemReportServerAddress());
      case 143:
        return new PreferenceValue(DYNAMIC, global.getProblemReportSSL());
      case 144:
        return nullString;
      case 145:
        return new PreferenceValue(DYNAMIC, global.isForwardAllCellularTraffic());
      case 146:
        // False only when both the app whitelist and the host whitelist regex are null; if either
        // one is set, the shared trueValue is returned.
        if(global.getRestrictNetworkConfig().getAppWhitelist() == null && global.getRestrictNetworkConfig().getHostWhitelistRegex() == null)
          return falseValue;
        return trueValue;
      case 147:
        return falseValue;
      case 148:
        return emptyString;
      case 149:
        return new PreferenceValue(DYNAMIC, global.isProtectSecureWifis());
      case 150:
        // Either flag is enough: auto-whitelisting secure Wi-Fis or the SSID settings' auto-secure
        // switch turns this on.
        return new PreferenceValue(DYNAMIC, global.isAutoWhitelistSecureWifis()
                || global.getSsidSettingsConfig().isAutoSecureEnabled());
      case 151:
        return falseValue;
      case 152:
        return emptyString;
      case 153:
        return emptySet;
      case 154:
        return zeroLong;
      case 155:
        return falseValue;
      case 156:
        return new PreferenceValue(DYNAMIC, global.isWifiCaching());
      case 157:
        return falseValue;
      case 158:
        return falseValue;
      case 159:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval());
      case 160:
        return falseValue;
      case 162:
        return falseValue;
      case 163:
        return emptyString;
      case 164:
        return emptySet;
      case 165:
        return zeroInt;
      case 166:
        return minusOneLong;
      case 167:
        return falseValue;
      case 168:
        return zeroInt;
      case 169:
        return zeroInt;
      case 170:
        return falseValue;
      case 171:
        return emptyString;
      case 172:
        return emptyString;
      case 173:
        return emptyString;
      case 174:
        return emptyString;
      case 175:
        return emptyString;
      case 176:
        return emptyString;
      case 177:
        return emptyString;
      case 178:
        return emptyString;
      case 179:
        return zeroLong;
      case 180:
        return emptySet;
      case 181:
        return emptyString;
      case 182:
        return emptyString;
      case 183:
        // Cases 183 and 184 wrap an int minus one, built new on each call, unlike minusOneLong,
        // which holds a long.
        return new PreferenceValue(STATIC, -1);
      case 184:
        return new PreferenceValue(STATIC, -1);
      case 185:
        return zeroLong;
      case 186:
        return zeroLong;
      case 187:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM());
      case 188:
        return falseValue;
      case 189:
        return zeroLong;
      case 190:
        return fallbackLong;
      case 191:
        // An int minus one tagged DYNAMIC, although it comes from no configuration.
        return new PreferenceValue(DYNAMIC, -1);
      case 192:
        // A fixed file name, tagged DYNAMIC although it does not depend on the config.
        return new PreferenceValue(DYNAMIC, "mobo_config.yml");
      case 193:
        return nullString;
      case 194:
        return zeroLong;
      case 195:
        return falseValue;
      case 196:
        return zeroLong;
      case 197:
        return falseValue;
      case 198:
        return falseValue;
      case 199:
        return falseValue;
      case 200:
        return falseValue;
      case 201:
        return zeroLong;
      case 202:
        return falseValue;
      case 203:
        return zeroLong;
      case 204:
        return falseValue;
      case 205:
        return falseValue;
      case 206:
        return falseValue;
      case 207:
        return emptyString;
      case 208:
        return falseValue;
      case 209:
        return falseValue;
      case 210:
        return falseValue;
      case 211:
        return emptyString;
      case 212:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().isPlaceShifting());
      case 213:
        return falseValue;
      case 214:
        return nullString;
      case 215:
        return falseValue;
      case 216:
        return falseValue;
      case 217:
        return emptySet;
      case 218:
        return falseValue;
      case 219:
        return falseValue;
      case 220:
        return trueValue;
      case 221:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().isEnabled());
      case 222:
        return emptyString;
      case 223:
        return zeroLong;
      case 224:
        return emptyString;
      case 225:
        return zeroLong;
      case 226:
        return emptySet;
      case 227:
        // Cases 227 and 228 pass the SSID settings' lists through as returned by the getters.
        return new PreferenceValue(DYNAMIC, global.getSsidSettingsConfig().getAutoSecureWhitelist());
      case 228:
        return new PreferenceValue(DYNAMIC, global.getSsidSettingsConfig().getAutoSecureBlacklist());
      case 229:
        return falseValue;
      case 230:
        return emptyString;
      case 231:
        return nullString;
      case 232:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy());
      case 233:
        return falseValue;
      case 234:
        return falseValue;
      case 235:
        return nullString;
      case 236:
        return falseValue;
      case 237:
        return zeroLong;
      case 238:
        return zeroLong;
      case 239:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getBillingConfig().getMinProviderQueryInterval());
      case 240:
        return falseValue;
      case 242:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getBillingConfig().getSubExpirationGracePeriodMS());
      case 244:
        return falseValue;
      case 245:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getBillingConfig().getItunesSubExpirationGracePeriodMS());
      case 246:
        return falseValue;
      case 247:
        return falseValue;
      case 248:
        return falseValue;
      case 249:
        return falseValue;
      case 250:
        return falseValue;
      case 251:
        return zeroLong;
      case 252:
        return falseValue;
      case 253:
        return zeroLong;
      case 254:
        return falseValue;
      case 255:
        // The enum constant's name, so callers receive a String rather than the enum value.
        return new PreferenceValue(DYNAMIC, NetworkTrafficRedirectingState.STOPPED.name());
      case 256:
        // A new DYNAMIC false, distinct from the shared STATIC falseValue.
        return new PreferenceValue(DYNAMIC, false);
      case 257:
        return emptySet;
      case 258:
        return emptySet;
      case 259:
        return emptySet;
      case 260:
        return emptySet;
      case 261:
        return emptySet;
      case 262:
        return falseValue;
      case 263:
        return falseValue;
      case 264:
        return falseValue;
      case 265:
        return emptySet;
      case 266:
        return emptySet;
      case 267:
        return zeroLong;
      case 268:
        return falseValue;
      case 269:
        // Cases 269 to 272 each read one feature switch from the same feature config.
        return new PreferenceValue(DYNAMIC, global.getFeature().isSecureEnabled());
      case 270:
        return new PreferenceValue(DYNAMIC, global.getFeature().isOptimizeEnabled());
      case 271:
        return new PreferenceValue(DYNAMIC, global.getFeature().isBondEnabled());
      case 272:
        return new PreferenceValue(DYNAMIC, global.getFeature().isBlockEnabled());
      case 273:
        return emptySet;
      case 274:
        return falseValue;
      case 275:
        return falseValue;
      case 276:
        return falseValue;
      case 277:
        return emptyString;
      case 278:
        return falseValue;
      case 279:
        return minusOneLong;
      case 280:
        return nullString;
      case 281:
        return nullString;
      case 282:
        return falseValue;
      case 283:
        // The VPN MTU from the config, returned as text; e.g. an MTU of 1400 becomes "1400".
        return new PreferenceValue(DYNAMIC, Integer.toString(global.getVpn().getMtu()));
      case 284:
        return new PreferenceValue(DYNAMIC, MoboConfigInstance.get().getGlobal().getConnPollerAlarmInterval());
      case 285:
        return emptySet;
      case 286:
        return falseValue;
      case 287:
        return falseValue;
      case 288:
        return emptySet;
      case 289:
        return nullString;
      case 290:
        return zeroLong;
      case 291:
        return zeroInt;
      case 293:
        return falseValue;
      case 294:
        return falseValue;
      case 295:
        return new PreferenceValue(DYNAMIC, global.getUpdateCheckMinutes());
      case 296:
        return falseValue;
      case 297:
        return falseValue;
      case 298:
        return falseValue;
      case 299:
        return emptyString;
    }
    // Reached for ordinals with no case, including 161, 241, 243 and 292 as well as those listed
    // above, and for any ordinal over 299; callers get null, not a default value.
    return null;
  }

}
