/*
 * Runs USIM AKA authentication against the SIM through the platform TelephonyManager, either by
 * hand with raw APDUs (performUsimAka) or through the platform call getIccAuthentication
 * (authenticateIcc). The constructor picks the TelephonyManager that every other method uses.
 * performUsimAka selects MF and EF DIR on the basic channel and walks the EF DIR records to find
 * the AID whose label matches. It then opens a logical channel to that application, sends the
 * authenticate command and wraps a DB- or DC-tagged reply in an EapAkaResponse. transmitApdu
 * routes each command to the basic or a logical channel, and hexToBytes and hexDigitValue turn hex
 * strings into bytes.
 */
package dat.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.util.ChartRenderer;
import app.util.text.TextBuilders;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class IccAuthenticator {

    public TelephonyManager telephonyManager;


    /**
     * On API 23 and below the default TelephonyManager is used as it is. On newer levels a manager
     * bound to the active subscription in simSlot is created, and slot 0 is used when simSlot
     * equals INVALID_SIM_SLOT_INDEX.
     */
    public IccAuthenticator(Context context, int simSlot) {
        telephonyManager=null;
        TelephonyManager defaultTelMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager manager = null;
        //valid for version 6.0 and below else use active Subscription
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            manager = defaultTelMgr;
        } else {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            manager = defaultTelMgr.createForSubscriptionId(localSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlot != SubscriptionManager.INVALID_SIM_SLOT_INDEX ? simSlot : 0).getSubscriptionId());
        }
        telephonyManager = manager;
    }

    /**
     * Maps one hex character of either case to 0..15, so 'c' and 'C' both give 12; any other
     * character throws NumberFormatException.
     */
    public static int hexDigitValue(char hex) {
        if ('0' <= hex && hex <= '9') {
            return hex - '0';
        } else if ('a' <= hex && hex <= 'f') {
            return hex - 'a' + 10;
        } else if ('A' <= hex && hex <= 'F') {
            return hex - 'A' + 10;
        } else {
            throw new NumberFormatException(hex + " is not a valid hex digit");
        }
    }

    /**
     * Decodes pairs of hex digits into bytes, so "0aFF" gives {0x0A, (byte) 0xFF}; null gives an
     * empty array, and an odd length throws NumberFormatException.
     */
    public static byte[] hexToBytes(String s) {
        byte[] b;
        if (s == null) {
            b = new byte[0];
        } else {
            if (s.length() % 2 != 0) {
                throw new NumberFormatException(ChartRenderer.concatStrings(s, " is not a valid hex string"));
            }
            // The buffer holds a leading length byte plus the data, and only the bytes after index
            // 0 are copied into the returned array, so the length byte never reaches callers.
            b = new byte[s.length() / 2 + 1];
            b[0] = (byte) (s.length() / 2);
            int i = 0;
            int j = 1;
            while (i < s.length()) {
                int hexDigit1 = hexDigitValue(s.charAt(i));
                int hexDigit2 = hexDigitValue(s.charAt(i + 1));
                // High digit times 16 plus low digit: 'a' then 'F' gives 10*16+15 = 175, stored as
                // the signed byte -81.
                b[j] = (byte) ((hexDigit1 * 16) + hexDigit2 & 0xff);
                i += 2;
                j++;
            }
        }
        int l = b.length;
        if (l == 0) {
            return b;
        }

        byte[] result = new byte[l - 1];
        System.arraycopy(b, 1, result, 0, l - 1);
        return result;
    }

    /**
     * Performs USIM AKA Authentication on the application whose label matches aidName
     *
     * @return IccAkaAuthResponse
     */
    public EapAkaResponse performUsimAka(String nonce, String aidName) {
        String mfFile = "3F00";
        String usimFileID = "2F00";
        boolean keepChecking;
        String aid = null;
        //select MF, then EF DIR
        if (selectFile(-1, mfFile) && selectFile(-1, usimFileID)) {
            // Keeps reading EF DIR records until one carries a matching label or a read no longer
            // ends in 9000. A record that lacks an AID or has another label triggers one more
            // read.
            do {
                keepChecking = false;
                // Record read on the basic channel. The hex reply ends in the status word, and the
                // success word 9000 is stripped before parsing.
                String aidRecord = transmitApdu(-1, 0, 178, 0, 2, 0, "");
                if (aidRecord != null && aidRecord.endsWith("9000")) {
                    aidRecord = aidRecord.substring(0, aidRecord.length() - 4);
                } else {
                    aidRecord = null;
                }

                if(aidRecord != null){
                    // application template: tag 4F holds the AID, tag 50 the application label
                    String aidValue = null;
                    String appLabel = null;
                    // Offsets count hex characters: 0..2 is tag 61, 2..4 its length and 4..6 the
                    // next tag. With an AID length byte of 07 at 6..8, the AID spans 8..22 and the
                    // label tag starts at 22; with no 4F tag the label tag is expected right at 4.
                    if (aidRecord.length() > 4 && aidRecord.startsWith("61")) {
                        int labelTagStart;
                        int labelLengthStart;
                        if (aidRecord.substring(4, 6).equalsIgnoreCase("4F")) {
                            labelTagStart = Integer.parseInt(aidRecord.substring(6, 8), 16) * 2 + 8;
                            aidValue = aidRecord.substring(8, labelTagStart);
                            labelLengthStart = labelTagStart + 2;
                        } else {
                            labelTagStart = 4;
                            labelLengthStart = 6;
                        }
                        if (aidRecord.substring(labelTagStart, labelLengthStart).equalsIgnoreCase("50")) {
                            int labelStart = labelLengthStart + 2;
                            // The label length byte counts bytes, so it is doubled to get hex
                            // characters: a length of 04 at 24..26 yields label characters 26..34,
                            // which are decoded as UTF-8.
                            String labelHex = aidRecord.substring(labelStart, Integer.parseInt(aidRecord.substring(labelLengthStart, labelStart), 16) * 2 + labelStart);
                            Charset charset = StandardCharsets.UTF_8;
                            if (labelHex != null) {
                                appLabel = new String(ChartRenderer.hexStringToBytes(labelHex), charset);
                            }
                        }
                    }
                    // A record without an AID can never match, even when its label equals aidName;
                    // the comparison ignores case.
                    StringPair aidDetails = aidValue != null ? new StringPair(aidValue, appLabel) : null;
                    if (aidDetails!= null && aidName.equalsIgnoreCase(aidDetails.second)) {
                            aid = aidDetails.first;
                    } else {
                        keepChecking = true;
                     }

                }
            } while (keepChecking);
        }

        // When no record matched, aid is still null here and is passed on as it is to open the
        // channel and to build the select command.
        AsdkLog.d(ChartRenderer.concatStrings("openLogicalChannel aid: ", aid));

        // Stays -1 when opening returns no response object, and transmitApdu then sends the
        // following commands on the basic channel.
        int channel = -1;
        IccOpenLogicalChannelResponse response;
        response = telephonyManager.iccOpenLogicalChannel(aid);
        if (response != null) {
            AsdkLog.d("channelResponse: " + response.getStatus() + " channel no: " + response.getChannel());
            channel = response.getChannel();
        }

        // Selects the application by AID (p1 0x04), with p3 set to the AID's length in bytes,
        // which is half its hex length.
        String selectFileFCP = transmitApdu(channel, 0x00, 0xA4, 0x04, 12, aid != null ? aid.length() / 2 : 0, aid);

        boolean updatedSuccess = false;
        if (selectFileFCP != null && selectFileFCP.endsWith("9000")) {
            updatedSuccess = true;
        }

        String response_String = null;
        if (updatedSuccess) {
            String resp;
            int cmdClass = 0;
            int UICC_AUTH_CMD = 0x88;
            int p1 = 0x00;
            int p2 = 0x81;

            int forResSize = 0;

            //authentication command
            resp = transmitApdu(channel, cmdClass, UICC_AUTH_CMD, p1, p2, nonce != null ? nonce.length() / 2 : 0, nonce);
            // A reply starting with 61 means more response bytes wait on the card. When its second
            // byte is non-zero, a GET RESPONSE with length 0 fetches them, and only a
            // 9000-terminated result is kept with its status stripped; 6100 yields null. Replies
            // starting with D are kept as they are, and any other reply is discarded.
            if (resp != null) {
                if (resp.startsWith("61")) {
                    String statusWords = resp.substring(2, 4);
                    String getResponse = null;
                    if (Integer.parseInt(statusWords, 16) > 0) {
                        int CMD_TYPE = 0x00;
                        int GET_RESPONSE = 0xC0;
                        int P1_GET_RESPONSE = 0x00;
                        int P2_GET_RESPONSE = 0x00;
                        getResponse = transmitApdu(channel, CMD_TYPE, GET_RESPONSE, P1_GET_RESPONSE, P2_GET_RESPONSE, forResSize, "");
                    }
                    if (getResponse != null && getResponse.endsWith("9000")) {
                        resp = getResponse.substring(0, getResponse.length() - 4);
                    } else {
                        resp = null;
                    }
                } else if (!resp.toUpperCase().startsWith("D")) {
                    AsdkLog.d("performAkaAuthenticationInternal: Unexpected tag!");
                    resp = null;
                }
            }
            response_String = resp;
        }
        // Close Logical Channel
        AsdkLog.d(ChartRenderer.concatInt("closeLogicalChannel channel: ", channel));
        // The channel is closed on every path, including when it is still -1.
        telephonyManager.iccCloseLogicalChannel(channel);
        AsdkLog.d("IccAkaAuthResponse build, response present: " + (response_String != null));

        EapAkaResponse newBuild = null;

        // The first byte of the reply picks the result: DB builds a response with the flag false,
        // DC one with the flag true, and any other tag leaves the result null.
        if (response_String != null) {
            String responseTag = response_String.substring(0, 2);
            AsdkLog.d(ChartRenderer.concatStrings("Response tag: ", responseTag));

            if (responseTag.equalsIgnoreCase("DB")) {
                newBuild = new EapAkaResponse(ChartRenderer.hexStringToBytes(response_String), false);
            } else if (responseTag.equalsIgnoreCase("DC")) {
                newBuild = new EapAkaResponse(ChartRenderer.hexStringToBytes(response_String), true);
            }
        } else {
            AsdkLog.d("IccAkaAuthResponse build failed!");
        }

        return newBuild;
    }

    /**
     * Sends one APDU given as cla, instruction, p1, p2, p3 and hex data; channel -1 picks the
     * basic channel and any other value a logical channel. The returned hex string still ends in
     * the two-byte status word, which only the logs pull out, and is null when the platform
     * returns none.
     */
    public String transmitApdu(int channel, int cla, int instruction, int p1, int p2, int p3, String data) {
        String response = null;
        if (channel == -1) {
            AsdkLog.d(TextBuilders.newStringBuilder("transmitApduBasicChannel\ncla: ").append(Integer.toHexString(cla))
                    .append("\ninstruction: ").append(Integer.toHexString(instruction)).append("\np1: ")
                    .append(Integer.toHexString(p1)).append("\np2: ").append(Integer.toHexString(p2)).append("\np3: ")
                    .append(Integer.toHexString(p3)).append("\ndata: ").append(data).toString());

            response = telephonyManager.iccTransmitApduBasicChannel(cla, instruction, p1, p2, p3, data);
            AsdkLog.d(ChartRenderer.concatStrings("response status: ",
                    response != null && response.length() >= 4 ? response.substring(response.length() - 4) : null));
        } else {
            AsdkLog.d(TextBuilders.newStringBuilderWithInt("transmitApduLogicalChannel\nchannel: ", channel, "\ncla: ").append(Integer.toHexString(cla))
                    .append("\ninstruction: ").append(Integer.toHexString(instruction)).append("\np1: ")
                    .append(Integer.toHexString(p1)).append("\np2: ").append(Integer.toHexString(p2)).append("\np3: ")
                    .append(Integer.toHexString(p3)).append("\ndata: ").append(data).toString());

            response = telephonyManager.iccTransmitApduLogicalChannel(channel, cla, instruction, p1, p2, p3, data);
            AsdkLog.d(ChartRenderer.concatStrings("response status: ",
                    response != null && response.length() >= 4 ? response.substring(response.length() - 4) : null));
        }
        return response;
    }

    /**
     * Selects a file by id on the given channel with p2 12 and p3 the id's byte count, so "3F00"
     * gives 2; returns true only when the reply ends in 9000.
     */
    public final boolean selectFile(int logicalChannel, String afid) {
        int DF_TELECOM_IM3 = afid.length() / 2;
        String response = transmitApdu(logicalChannel, 0x0, 0xA4, 0, 12, DF_TELECOM_IM3, afid);
        return response != null && response.endsWith("9000");
    }

    /**
     * Hands the whole exchange to getIccAuthentication: the hex nonce is decoded to bytes and
     * Base64-encoded without line wraps, and the Base64 reply is turned back into hex.
     */
    public EapAkaResponse authenticateIcc(String nonce) {
        String encode = Base64.encodeToString(hexToBytes(nonce), Base64.NO_WRAP);

        int authType = 2;//APPTYPE_USIM

        String response_String = null;

        // 129 is 0x81, the same p2 that performUsimAka sends with its authenticate command.
        response_String = telephonyManager.getIccAuthentication(authType, 129, encode);


        AsdkLog.d("IccAkaAuthResponse build, response present: " + (response_String != null));

        EapAkaResponse newBuild = null;
        String resHex = response_String != null ? ChartRenderer.bytesToHex(Base64.decode(response_String, Base64.NO_WRAP)) : null;
        String responseTag = null;
        if (resHex != null) {
            responseTag = resHex.substring(0, 2);
            hexToBytes(resHex);
            // Unlike performUsimAka, any reply yields a response here: it starts with the flag
            // false, and only a DC tag turns the flag to true.
            newBuild = new EapAkaResponse(ChartRenderer.hexStringToBytes(resHex), false);

            AsdkLog.d(ChartRenderer.concatStrings("Response tag: ", responseTag));

            if (responseTag.equalsIgnoreCase("DB")) {
                newBuild = new EapAkaResponse(ChartRenderer.hexStringToBytes(resHex), false);
            } else if (responseTag.equalsIgnoreCase("DC")) {
                newBuild = new EapAkaResponse(ChartRenderer.hexStringToBytes(resHex), true);
            }
        } else {
            AsdkLog.d("IccAkaAuthResponse build failed!");
        }
        return newBuild;
    }

}
