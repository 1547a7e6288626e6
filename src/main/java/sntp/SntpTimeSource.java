package sntp;

import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

/**
 * A source of network time (SntpClient): one SNTP exchange with host, waiting at most timeout ms.
 */
public interface SntpTimeSource {
    TimeInfo requestTimeInfo(String host, int timeout) throws ASDKException;
}
