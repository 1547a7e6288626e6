/*
 * Compares an account's type and subtype with the account list in the global configuration and
 * logs the outcome.
 */
package dlp.client.smf;

import com.velledex.common.config.MoboAccountInfo;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.List;

import org.slf4j.Logger;

public class AccountChecker {
    public static Logger log = MoboLogger.INSTANCE.getLogger(AccountChecker.class.getName());

    public static boolean isCorporateAccount(MoboAccountInfo accountInfo) {
        boolean isIndividual = true;
        String accType = accountInfo.getAccountType();
        String subType = accountInfo.getAccountSubType();
        List<MoboAccountInfo> moboAccountInfoList = MoboConfigInstance.get().getGlobal().getAccountInfoConfig().getMoboAccountInfoList();
        for (MoboAccountInfo moboAccountInfo : moboAccountInfoList) {
            // An entry matches when its type equals the account's and its subtype equals the
            // account's or is empty, so an empty configured subtype covers every subtype of that
            // type; the first match ends the loop.
            if (accType.equals(moboAccountInfo.getAccountType()) && (moboAccountInfo.getAccountSubType().equals(subType) || moboAccountInfo.getAccountSubType().isEmpty())) {
                isIndividual = false;
                break;
            }
        }

        log.warn("Purchasing account: accType: {} subType: {} isCorporate: {}", accType, subType, isIndividual);
        // Returns false once any entry matches and true when none does, including when the
        // configured list is empty.
        return isIndividual;
    }
}
