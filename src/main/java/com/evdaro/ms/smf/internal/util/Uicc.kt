/*
 * Wraps TelephonyManager's UICC access so the rest of the app can write provisioning blocks, clear
 * them, signal payload polling, test whether a file path exists, read elementary files and obtain
 * a USIM authentication response. Each public operation is @Synchronized on the single instance
 * handed out by get. Each one first checks a permission: MODIFY_PHONE_STATE, or
 * READ_PRIVILEGED_PHONE_STATE for the challenge. It bails when no card is present, and most also
 * bail when a framework client package other than this app is reported. Card sessions follow one
 * pattern: open a logical channel to an AID, require the select response to end in 9000 or 9001,
 * send APDUs whose hex replies are judged by isSuccessResponse, then close the channel in finally.
 * readFileLogical parses the SELECT FILE reply into FileControlParameters to size its read, and
 * failures become false or null rather than exceptions.
 */
package com.evdaro.ms.smf.internal.util

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.SparseArray
import timber.log.Timber
import java.lang.reflect.Method
import java.util.Arrays

/**
 * Helper class for reading and writing the UICC through TelephonyManager APDU commands
 */
@Suppress("PrivatePropertyName")
class Uicc private constructor(context: Context) {

    /**
     * Held as the application context, which outlives whatever Activity or Service the caller
     * passed in; used for permission checks and to compare this app's package name with the
     * framework client.
     */
    private val applicationContext: Context = context.applicationContext
    /**
     * Null when the service is unavailable; every public method then logs and returns false or
     * null without touching the card.
     */
    private val telephonyManager: TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    /**
     * Sends provisioning data to the Usim
     *
     * @param value     The Base64 encoded data block to write to the card.
     * @return          true if the value was written successfully, false otherwise.
     */
    @Synchronized fun provisionValue(value: String?): Boolean {
        // Returns true only after the open-channel select and every write APDU end in a success
        // status word; any early exit, exception or missing service ends in false, and an opened
        // channel is closed in finally.
        telephonyManager?.let { telMgr ->
            if (!PackageUtils.checkSelfPermission(applicationContext, Manifest.permission.MODIFY_PHONE_STATE, true)) {
                Timber.i("provisionValue(): No permission")
                return false
            }
            if (!telMgr.hasIccCard()) {
                Timber.i("provisionValue(): No UICC, bail")
                return false
            }
            var channel = -1
            try {
                Timber.v("provisionValue(): Opening a channel to the card")
                // From API 26 the overload taking a P2 value is used with 0 for the SELECT; older
                // releases only offer the AID-only overload.
                val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    telMgr.iccOpenLogicalChannel(AID_PROVISION_VALUE, 0)
                else telMgr.iccOpenLogicalChannel(AID_PROVISION_VALUE)
                // A null response returns false before channel is set, so finally has nothing to
                // close.
                if(null == openChannelResponse){
                    Timber.i("provisionValue(): Failed to open channel")
                    return false
                }
                val status = openChannelResponse.status
                // Stored before the select response is judged so finally can close the channel
                // even when that response is rejected.
                channel = openChannelResponse.channel
                val selectResponse = openChannelResponse.selectResponse.bytesToHexString()
                Timber.v("provisionValue(): Status: $status, Channel: $channel, SR: $selectResponse")
                if (!isSuccessResponse(selectResponse)) {
                    Timber.i("provisionValue(): Failed to open channel, bail")
                    return false
                }
                /*
                 * The payload should have already been decrypted and validated by now
                 * We are only interested in writing it to the card
                 */
                val bytes = Base64.decode(value, Base64.DEFAULT)
                // The payload is handled as hex text from here on, so every length below counts
                // hex characters and is halved to get APDU byte counts.
                val dataInHex = bytes.bytesToHexString()
                var dataLengthLeft = dataInHex.length // Two hex characters will make a byte
                Timber.v("provisionValue(): Data in hex ($dataLengthLeft): $dataInHex")
                // Set to true only when the COMMAND_WRITE_LAST block is chosen, so the loop stops
                // right after that block is sent.
                var moreToSend = false
                var firstCommandSent = false
                // Block counter; each APDU carries it split as P1 = delta / 100 and P2 = delta %
                // 100, so block 123 goes out as P1 1, P2 23.
                var delta = 0
                var cmd: Int
                var p3: Int
                var dataCountRead = 0
                // With 600 decoded bytes (1200 hex characters): block 0 uses COMMAND_WRITE_FIRST
                // with 496 characters (P3 248), block 1 has 704 left and uses COMMAND_SEND_DATA
                // with 496, block 2 has 208 left and uses COMMAND_WRITE_LAST with P3 104, ending
                // the loop. The first block is always WRITE_FIRST, so a 100-byte payload sends all
                // 200 characters with WRITE_FIRST and then a WRITE_LAST with P3 0 and empty data.
                while (!moreToSend) {
                    // The first block, the last block and any blocks in between use different commands
                    if (!firstCommandSent) {
                        cmd = COMMAND_WRITE_FIRST
                        firstCommandSent = true
                    } else if (dataLengthLeft <= MAX_DATA_BLOCK_SIZE) {
                        cmd = COMMAND_WRITE_LAST
                        moreToSend = true
                    } else {
                        cmd = COMMAND_SEND_DATA
                    }
                    // Send at most MAX_DATA_BLOCK_SIZE hex characters per command
                    p3 = if (dataLengthLeft >= MAX_DATA_BLOCK_SIZE)
                        MAX_DATA_BLOCK_SIZE
                    else dataLengthLeft
                    // A zero-length block sends an empty data string; this happens for the
                    // trailing WRITE_LAST whenever the data ran out on an earlier block.
                    val data = if (p3 <= 0) "" else {
                        dataInHex.substring(dataCountRead, dataCountRead + p3)
                    }
                    Timber.v(
                        "provisionValue(): Transmitting: channel=$channel, " +
                            "class=0, cmd=$cmd, p1=${delta/100}, p2=${delta%100}, p3=${p3/2}, " +
                            "pos=$dataCountRead, data=$data")
                    // Class byte 0, block counter in P1/P2 and byte count in P3; a reply not
                    // ending in 9000 or 9001 aborts the write with false, and blocks already
                    // accepted by the card stay sent.
                    val transmitResponse = telMgr.iccTransmitApduLogicalChannel(channel, 0,
                        cmd, delta/100, delta%100, p3/2, data)
                    Timber.v("provisionValue(): Transmit response=$transmitResponse")
                    if (!isSuccessResponse(transmitResponse)) {
                        Timber.i("provisionValue(): Failed to write to the card")
                        return false
                    }
                    // Configuring loop
                    dataLengthLeft -= p3
                    // Advancing both counters by the block size keeps the substring windows
                    // contiguous: with 496-character blocks, later blocks start at offsets 496,
                    // 992 and so on.
                    dataCountRead += p3
                    delta++
                }
                // Reached only after the WRITE_LAST block returned a success status.
                return true
            } catch (e: Exception) {
                // Exceptions, including a value Base64 cannot decode, are logged with code 1055
                // and fall through to return false after finally closes the channel.
                Timber.e(e, "provisionValue(): Error: %s Failed to write to UICC", "1055")
                logException(LOG_TAG, e, "1055")
            } finally {
                // -1 means no channel was obtained, so nothing is closed when opening failed or
                // threw.
                if (channel > -1) {
                    // Close the channel
                    val status = telMgr.iccCloseLogicalChannel(channel)
                    Timber.v("provisionValue(): Channel closed=$status")
                }
            }
        } ?: run {
            Timber.i("provisionValue(): No telephonymanager, bail")
        }
        return false
    }

    /**
     * Clears the provisioning data on the card by sending the clear command over a logical channel.
     */
    @Synchronized fun clearProvisioning(): Boolean {
        // Opens a channel to the clear-provisioning AID and sends one data-less APDU; true only if
        // both the select and that command end in 9000 or 9001.
        telephonyManager?.let { telMgr ->
            if (!PackageUtils.checkSelfPermission(applicationContext,
                Manifest.permission.MODIFY_PHONE_STATE, true)) {
                Timber.i("clearProvisioning(): No permission")
                return false
            }
            // Check if Android UICC agent is installed
            val frameworkClient = PackageUtils.getFrameworkClientPackage(applicationContext)
            // A null or empty framework client package counts as none installed; when one is
            // installed under a different package from this app, the method returns false without
            // contacting the card.
            val fwAgentInstalled = !frameworkClient.isNullOrEmpty()
            val sfmAgentInstalled = frameworkClient == applicationContext.packageName
            // Here, we want to skip this if the app package name == OEM's agent
            if (fwAgentInstalled && !sfmAgentInstalled) {
                Timber.i("clearProvisioning(): Framework client exists, skip SIM checking")
                return false
            }
            if (!telMgr.hasIccCard()) {
                Timber.i("clearProvisioning(): No UICC, bail")
                return false
            }
            var channel = -1
            try {
                Timber.v("clearProvisioning(): Opening a channel to the card")
                val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    telMgr.iccOpenLogicalChannel(AID_CLEAR_PROVISIONING, 0)
                else telMgr.iccOpenLogicalChannel(AID_CLEAR_PROVISIONING)
                // A null open-channel response returns false at once; channel is still -1, so
                // finally closes nothing.
                if (null == openChannelResponse) {
                    return false
                } else {
                    val status = openChannelResponse.status
                    channel = openChannelResponse.channel
                    val selectResponse = openChannelResponse.selectResponse.bytesToHexString()
                    Timber.v("clearProvisioning(): Status: $status, Channel: $channel, SR: $selectResponse")
                    // After a good select, the command byte 0xB1 is sent with P1, P2 and P3 all 0
                    // and no data, and its status word alone decides the result.
                    if (!isSuccessResponse(selectResponse)) {
                        Timber.i("clearProvisioning(): Failed to open channel, bail")
                        return false
                    } else {
                        // Write to the card
                        val transmitResponse = telMgr.iccTransmitApduLogicalChannel(channel,
                            0, 0xB1, 0, 0, 0, null)
                        Timber.v("clearProvisioning(): Transmit response=$transmitResponse")
                        if (!isSuccessResponse(transmitResponse)) {
                            Timber.i("clearProvisioning(): Failed to write to the card")
                            return false
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "clearProvisioning(): Error: %s Failed to write to UICC", "1054")
                // Logged with code 1054; execution falls to the final return false once finally
                // has closed the channel.
                logException(LOG_TAG, e, "1054")
            } finally {
                if (channel > -1) {
                    // Close the channel
                    val status = telMgr.iccCloseLogicalChannel(channel)
                    Timber.v("clearProvisioning(): Channel closed=$status")
                }
            }
        } ?: run{
            Timber.i("clearProvisioning(): No telephonymanager, bail")
        }
        return false
    }

    /**
     * Signals the card to start polling for a data payload
     *
     * @return true if the card accepted the command, false otherwise
     */
    @Synchronized fun startPollingForPayload(): Boolean {
        // Same gate order as clearProvisioning: permission, framework client, card presence, then
        // a channel to the polling AID.
        telephonyManager?.let { telMgr ->
            if (!PackageUtils.checkSelfPermission(applicationContext, Manifest.permission.MODIFY_PHONE_STATE, true)) {
                Timber.i("startPollingForPayload(): No permission")
                return false
            }
            // Check if Android UICC agent is installed
            val frameworkClient = PackageUtils.getFrameworkClientPackage(applicationContext)
            val fwAgentInstalled = !frameworkClient.isNullOrEmpty()
            val sfmAgentInstalled = frameworkClient == applicationContext.packageName
            // Here, we want to skip this if the app package name == OEM's agent
            if (fwAgentInstalled && !sfmAgentInstalled) {
                Timber.i("startPollingForPayload(): Framework client exists, skip SIM checking")
                return false
            }
            if (!telMgr.hasIccCard()) {
                Timber.i("startPollingForPayload(): No UICC, bail")
                return false
            }
            // Valid card, valid (maybe) framework client, valid app has permission
            // Open channel to the card
            var channel = -1
            try {
                Timber.v("startPollingForPayload(): Opening a channel to the card")
                val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    telMgr.iccOpenLogicalChannel(AID_POLLING_PAYLOAD, 0)
                else telMgr.iccOpenLogicalChannel(AID_POLLING_PAYLOAD)
                if (null ==  openChannelResponse) {
                    Timber.i("startPollingForPayload(): failed to open a channel")
                    return false
                } else {
                    val status = openChannelResponse.status
                    channel = openChannelResponse.channel
                    val selectResponse = openChannelResponse.selectResponse.bytesToHexString()
                    Timber.v("startPollingForPayload(): Status: $status, Channel: $channel, SR: $selectResponse")
                    // On a good select, COMMAND_SEND_DATA goes out with P1 0, P2 0, P3 1 and the
                    // single data byte "02"; true means the card answered 9000 or 9001.
                    if (!isSuccessResponse(selectResponse)) {
                        Timber.i("startPollingForPayload(): Failed to open channel, bail")
                        return false
                    } else {
                        // Write to the card: signal to the card that we are ready for it to begin polling
                        val transmitResponse = telMgr.iccTransmitApduLogicalChannel(channel, 0, COMMAND_SEND_DATA, 0, 0, 1, "02")
                        Timber.v("startPollingForPayload(): Transmit response=$transmitResponse")
                        if (isSuccessResponse(transmitResponse)) {
                            return true
                        } else {
                            Timber.i("startPollingForPayload(): Failed to write to the card")
                            return false
                        }
                    }
                }
            } catch(e: Exception) {
                Timber.e(e, "startPollingForPayload(): Error: %s Failed to write to UICC", "1056")
                // Logged with code 1056; the method then returns false.
                logException(LOG_TAG, e, "1056")
            } finally {
                if (channel > -1) {
                    // Close the channel
                    val status = telMgr.iccCloseLogicalChannel(channel)
                    Timber.v("startPollingForPayload(): Channel closed=$status")
                }
            }
        } ?: run {
            Timber.i("startPollingForPayload(): No telephonymanager, bail")
        }
        return false
    }

    /**
     *
     * @param aid Application ID to open a logical channel to, or null/empty to use the basic channel
     * @param fullPath String representation of the hex values of the file to access
     */
    @Synchronized fun doesFileExist(aid: String?, fullPath: String): Boolean {
        // Selects each file along fullPath in turn and returns true only if every SELECT FILE
        // answers 9000 or 9001; the first failure stops the walk and returns false.
        telephonyManager?.let { telMgr ->
            if (!PackageUtils.checkSelfPermission(applicationContext, Manifest.permission.MODIFY_PHONE_STATE, true)) {
                Timber.i("doesFileExist(): No permission")
                return false
            }
            // Check if Android UICC agent is installed
            val frameworkClient = PackageUtils.getFrameworkClientPackage(applicationContext)
            val fwAgentInstalled = !frameworkClient.isNullOrEmpty()
            val sfmAgentInstalled = frameworkClient == applicationContext.packageName
            // Here, we want to skip this if the app package name == OEM's agent
            if (fwAgentInstalled && !sfmAgentInstalled) {
                Timber.i("doesFileExist(): Framework client exists, skip SIM checking")
                return false
            }
            if (!telMgr.hasIccCard()) {
                Timber.i("doesFileExist(): No UICC, bail")
                return false
            }
            // Paths are made of 4-hex-character file IDs, so a length not divisible by 4, such as
            // "3F007F1", is rejected before any channel is opened.
            if (fullPath.isEmpty() || fullPath.length % 4 != 0) {
                Timber.i("doesFileExist(): Invalid path length")
                return false
            }
            // Stays -1 when aid is null or empty, which later routes every select over the basic
            // channel.
            var channel = -1
            try {
                // Get a connection to the card
                if (!aid.isNullOrEmpty()) {
                    val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        telMgr.iccOpenLogicalChannel(aid, 0)
                    else telMgr.iccOpenLogicalChannel(aid)
                    if (null == openChannelResponse) {
                        return false
                    } else {
                        // Recorded before the select response is checked so a rejected select
                        // still leaves the channel for finally to close.
                        channel = openChannelResponse.channel
                        val response = openChannelResponse.selectResponse.bytesToHexString()
                        Timber.v("readFileLogical(): response returned for open channel: $response")
                        if (!isSuccessResponse(response)) {
                            Timber.i("readFileLogical(): Failed to parse file control parameters")
                            return false
                        } else {
                            Timber.v("readFileLogical(): channel opened=$channel")
                        }
                    }
                }
                // Now walk the 2-byte length directories
                var dir: String
                var i = 0
                // For "3F007F105F50" the loop selects 3F00, then 7F10, then 5F50, stepping i by 4;
                // since the length is a multiple of 4, minOf never shortens a segment.
                while (i < fullPath.length) {
                    dir = fullPath.substring(i, minOf(fullPath.length, i+4))
                    Timber.v("doesFileExist(): Looking at file: $dir")
                    // The basic-channel select sends P2 0, while the logical-channel select sends
                    // OPTION_RETURN_NO_DATA; both carry dir.length / 2 bytes, which is 2 for every
                    // 4-character ID.
                    val byteData = if (channel == -1) {
                        telMgr.iccTransmitApduBasicChannel(0, COMMAND_SELECT_FILE, 0, 0, dir.length/2, dir)
                    } else {
                        telMgr.iccTransmitApduLogicalChannel(channel, 0, COMMAND_SELECT_FILE, 0,
                            OPTION_RETURN_NO_DATA, dir.length / 2, dir)
                    }
                    Timber.v("doesFileExist(): byte data returned for select_file: $byteData")
                    if (!isSuccessResponse(byteData)) {
                        Timber.i("doesFileExist(): Not successful: $byteData")
                        return false
                    }
                    i += 4
                }
            } catch(e: Exception) {
                Timber.e(e, "doesFileExist(): Error: %s Failed to open channel and check file", "1073")
                logException(LOG_TAG, e, "1073")
                // Any exception is logged with code 1073 and returns false; finally still closes a
                // logical channel if one was opened.
                return false
            } finally {
                // Only a logical channel is closed; the basic channel is left as is.
                if (channel != -1) {
                    Timber.v("doesFileExist(): Closing channel: $channel")
                    telMgr.iccCloseLogicalChannel(channel)
                }
            }
            // Made it through the entire path
            Timber.i("doesFileExist(): Made it all the way through!")
            return true
        } ?: run {
            Timber.i("doesFileExist(): No telephonymanager, bail")
        }
        return false
    }

    /**
     *  Read directly from USIM
     *
     *  @param fileId   Hex code of the file to read. e.g. 2002
     *  @param filePath Path to the file. e.g. 3F007F105F50
     *  @return The contents of the file, not including the status byte, or null if anything went wrong
     */
    @Synchronized
    fun readFileSimIO(fileId: Int, filePath: String): String? {
        // Reads a whole file without opening a channel: a GET_RESPONSE through iccExchangeSimIO
        // yields the file size, then READ_BINARY asks for exactly that many bytes.
        telephonyManager?.let { telMgr ->
            if (!PackageUtils.checkSelfPermission(applicationContext,
                    Manifest.permission.MODIFY_PHONE_STATE, true))
            {
                Timber.i("readFileSimIO(): No permission")
                return null
            }

            val frameworkClient = PackageUtils.getFrameworkClientPackage(applicationContext)
            val fwAgentInstalled = !frameworkClient.isNullOrEmpty()
            val sfmAgentInstalled = frameworkClient == applicationContext.packageName
            // Here, we want to skip this if the app package name == OEM's agent
            if (fwAgentInstalled && !sfmAgentInstalled) {
                Timber.i("readFileLogical(): Framework client exists, skip SIM checking")
                return null
            }

            if (!telMgr.hasIccCard()) {
                Timber.i("readFileSimIO(): No UICC, bail")
                return null
            }

            // P3 is SIM_IO_RESPONSE_LENGTH (15), and the reply must end in 9000 or 9001 before its
            // bytes are used.
            val resp = telMgr.iccExchangeSimIO(fileId, COMMAND_GET_RESPONSE,
                0, 0, SIM_IO_RESPONSE_LENGTH, filePath)

            if (null == resp) {
                Timber.i("readFileSimIO(): Data returned was null")
                return null
            }

            var response = resp.bytesToHexString()

            Timber.v("readFileSimIO(): byte data returned for get_resp: $response")

            if (!isSuccessResponse(response)) {
                Timber.i("readFileSimIO(): response code not successful")
                return null
            }

            // Bytes 2 and 3 of the GET_RESPONSE reply form a big-endian size, each masked with
            // 0xFF to undo sign extension: 0x01, 0x2C gives 256 + 44 = 300.
            val size: Int = ((resp[2].toInt() and 0xFF) shl 8) + (resp[3].toInt() and 0xFF)
            Timber.v("readFileSimIO(): size=$size")

            // Requests size bytes starting at offset 0, with P1 and P2 both 0.
            val resp2 = telMgr.iccExchangeSimIO(fileId, COMMAND_READ_BINARY, 0, 0, size, filePath)

            if (null == resp2) {
                Timber.i("readFileSimIO(): Data returned was null")
                return null
            }

            response = resp2.bytesToHexString()

            Timber.v("readFileSimIO(): byte data returned for read_bin: $response")

            if (!isSuccessResponse(response)) {
                Timber.i("readFileSimIO(): response code not successful")
                return null
            }

            // Drops the final two status bytes, so a 300-byte file comes back as 600 hex
            // characters.
            return Arrays.copyOfRange(resp2, 0, resp2.size - 2).bytesToHexString()
        } ?: run {
            Timber.i("readFileSimIO(): No telephonymanager, bail")
        }
        return null
    }

    /**
     *  Calls readFileLogical with the default record
     *
     */
    @Synchronized fun readFileLogical(aid: String, fileId: String): String? {
        // Record number -1 makes the three-argument version read record 1 when the file is linear
        // fixed; for other files the number is not used.
        return readFileLogical(aid, fileId, -1)
    }

    /**
     * Read from EF on card using a logical channel
     *
     * @param aid           Application ID to open the channel to
     * @param fileId        The 4 characters that refer to the file on the card
     * @param recordNumber  1-based integer representing which record on LF file to read
     */
    @Synchronized fun readFileLogical(aid: String, fileId: String, recordNumber: Int): String? {
        // Checked before any permission or card work, so empty arguments return null without
        // calling TelephonyManager.
        if (aid.isEmpty() || fileId.isEmpty()) {
            Timber.i("readFileLogical(): No AID or FID provided, bail")
            return null
        }
        telephonyManager?.let { telMgr ->
            if (!PackageUtils.checkSelfPermission(applicationContext, Manifest.permission.MODIFY_PHONE_STATE, true)) {
                Timber.i("readFileLogical(): No permission")
                return null
            }
            // Check if Android UICC agent is installed
            val frameworkClient = PackageUtils.getFrameworkClientPackage(applicationContext)
            val fwAgentInstalled = !frameworkClient.isNullOrEmpty()
            val sfmAgentInstalled = frameworkClient == applicationContext.packageName
            // Here, we want to skip this if the app package name == OEM's agent
            if (fwAgentInstalled && !sfmAgentInstalled) {
                Timber.i("readFileLogical(): Framework client exists, skip SIM checking")
                return null
            }
            if (!telMgr.hasIccCard()) {
                Timber.i("readFileLogical(): No UICC, bail")
                return null
            }
            // Valid card, valid (maybe) framework client, valid app has permission
            // Get a connection to the card
            var channel = -1
            var fcp: FileControlParameters? = null
            try {
                val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    telMgr.iccOpenLogicalChannel(aid, 0)
                else telMgr.iccOpenLogicalChannel(aid)
                if (null == openChannelResponse) {
                    return null
                } else {
                    // Recorded before the select response is checked so a rejected select still
                    // leaves the channel for finally to close.
                    channel = openChannelResponse.channel
                    val response = openChannelResponse.selectResponse.bytesToHexString()
                    Timber.v("readFileLogical(): response returned for open channel: $response")
                    if (!isSuccessResponse(response)) {
                        Timber.i("readFileLogical(): Failed to parse file control parameters")
                        return null
                    }
                }
                // We now have a channel, perform a select file
                var byteData = telMgr.iccTransmitApduLogicalChannel(channel, 0,
                    COMMAND_SELECT_FILE, 0,
                    OPTION_RETURN_FCP, fileId.length / 2, fileId)
                // The SELECT above asks for the FCP through P2 OPTION_RETURN_FCP and sends
                // fileId.length / 2 ID bytes, so a 4-character ID such as 6F07 gives P3 2.
                Timber.v("readFileLogical(): byte data returned for select_file: $byteData")
                // Read the size of the response
                if (byteData.isNotEmpty() && byteData.length == 4) {
                    // Only a reply of exactly 4 hex characters, a bare status word, is inspected
                    // for a follow-up; longer replies go straight to the success check.
                    val byteArray = hexStringToByteArray(byteData)
                    if (null != byteArray && byteArray.size >= 2) {
                        // For 61xx the card reports xx bytes waiting, which GET_RESPONSE fetches
                        // with xx as the expected length; the 0xFF mask keeps values above 0x7F
                        // positive, so "61A0" asks for 160 bytes.
                        if (byteArray[0].toInt() == 0x61) {
                            // We will need to grab the response code and try again
                            Timber.v("readFileLogical(): Sending GET_RESPONSE in response to 61xx response")
                            byteData = telMgr.iccTransmitApduLogicalChannel(channel, 0, COMMAND_GET_RESPONSE, 0,
                                0, byteArray[1].toInt() and 0xFF, null)
                            Timber.v("readFileLogical(): Response data for GET_RESPONSE: $byteData")
                        } else if (byteArray[0].toInt() == 0x6C) {
                            Timber.v("readFileLogical(): Sending SELECT_FILE in response to 6cxx response")
                            // For 6Cxx the SELECT FILE command is sent again with P2 0, P3 set to
                            // xx and no data.
                            byteData = telMgr.iccTransmitApduLogicalChannel(channel, 0, COMMAND_SELECT_FILE, 0,
                                0, byteArray[1].toInt() and 0xFF, null)
                            Timber.v("readFileLogical(): Response data for SELECT_FILE: $byteData")
                        }
                    }
                }
                // Applies to either the first reply or the retried one; only 9000 or 9001 endings
                // are parsed further.
                if (!isSuccessResponse(byteData)) {
                    Timber.i("readFileLogical(): Not procedural response or successful response")
                    return null
                }
                // Parse the returned FCP data for quick lookup
                fcp = parseFileControlParameters(byteData)
                // Null means the reply did not start with the FCP template tag, could not be
                // converted, or threw while parsing.
                if (null == fcp) {
                    Timber.i("readFileLogical(): Failed to parse file control parameters")
                    return null
                }
                Timber.v("readFileLogical(): FCP size=${fcp.fileSize}, isLF=${fcp.isLinearFixedStructure}")
                // Perform the read by retrieving the file size from the fcp
                var binData = if (fcp.isLinearFixedStructure) {
                    Timber.v("readFileLogical(): read_record, num_records=${fcp.recordCount}, record_len=${fcp.recordLength}")
                    // Negative record numbers become 1; READ_RECORD uses P2 OPTION_ABSOLUTE_MODE
                    // and P3 0.
                    val recordNo = if (recordNumber < 0) 1 else recordNumber
                    val recordData = telMgr.iccTransmitApduLogicalChannel(channel, 0, COMMAND_READ_RECORD,
                        recordNo, OPTION_ABSOLUTE_MODE, 0, null)
                    Timber.v("readFileLogical(): byte data returned for read_record: $recordData")
                    recordData
                } else {
                    Timber.v("readFileLogical(): read_binary, length to read: ${fcp.fileSize}")
                    // The byte count comes from the FCP file-size tag; when that tag was missing,
                    // fileSize is 0.
                    val binaryData = telMgr.iccTransmitApduLogicalChannel(channel, 0, COMMAND_READ_BINARY,
                    0, 0, fcp.fileSize, null)
                    Timber.v("readFileLogical(): byte data returned for read_binary: $binaryData")
                    binaryData
                }
                // Was the read successful?
                return if(isSuccessResponse(binData)) {
                    // Strips the four hex characters of the status word, so "0102039000" returns
                    // "010203".
                    binData.substring(0, binData.length -4)
                } else {
                    null
                }
            } catch(e: Exception) {
                // Logged with code 1074; execution falls to the final return null after finally
                // runs.
                Timber.e(e, "readFileLogical(): Error: %s Failed to read file", "1074")
                logException(LOG_TAG, e, "1074")
            } finally {
                if (channel > 0) {
                    telMgr.iccCloseLogicalChannel(channel)
                }
            }
        } ?: run {
            Timber.i("readFileLogical(): No telephonymanager, bail")
        }
        return null
    }

    /**
     * Computes the card's response to challenge for the USIM application: on API 24 and later
     * through getIccAuthentication with EAP-AKA, on older releases through the hidden
     * getIccSimChallengeResponse method reached by reflection with the PhoneConstants.APPTYPE_USIM
     * value. Returns null when the service or card is missing, the READ_PRIVILEGED_PHONE_STATE
     * check fails, or any step throws, which is logged with code 1104.
     */
    @Synchronized fun getUsimChallengeResponse(challenge: String?): String? {
        telephonyManager?.let { telMgr ->
            if (!telMgr.hasIccCard()) {
                Timber.i("getUsimChallengeResponse(): No UICC, bail")
                return null
            }
            try {
                if (PackageUtils.checkSelfPermission(applicationContext,
                        "android.permission.READ_PRIVILEGED_PHONE_STATE", true)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        return telMgr.getIccAuthentication(TelephonyManager.APPTYPE_USIM,
                            TelephonyManager.AUTHTYPE_EAP_AKA, challenge)
                    } else {
                        // -----------------------------------------------------------------------------------------------
                        // ---------------- START REFLECTION ---------------------------------------------------
                        // -----------------------------------------------------------------------------------------------
                        // PhoneConstants.APPTYPE_USIM
                        val appType = Class.forName("com.android.internal.telephony.PhoneConstants")
                            .getField("APPTYPE_USIM").getInt(null)
                        // Get the challenge response for the USIM application type
                        val method: Method = telMgr.javaClass.getMethod(
                            "getIccSimChallengeResponse",
                            Int::class.javaPrimitiveType, String::class.java
                        )
                        // The reflective result is cast to String, so a null result throws, is
                        // caught below, and the method returns null.
                        return method.invoke(telMgr, appType, challenge) as String
                        // -----------------------------------------------------------------------------------------------
                        // ---------------- END REFLECTION ---------------------------------------------------
                        // -----------------------------------------------------------------------------------------------
                    }
                }
            } catch(e: Exception) {
                Timber.e(e, "getUsimChallengeResponse(): Error: %s Failed to get USIM challenge response", "1104")
                logException(LOG_TAG, e, "1104")
            }
        } ?: run {
            Timber.i("getUsimChallengeResponse(): No TelephonyManager, bail")
        }
        return null
    }


    /**
     * Represents file control parameters (FCP) from a SELECT FILE response APDU
     *
     * The current class only stores a few of the available parameters.  Unimplemented tags
     * are ignored.
     */
    class FileControlParameters {
        /**
         * Keyed by FCP tag; parseFileControlParameters stores an Int under TAG_FILE_SIZE, the raw
         * ByteArray under TAG_FILE_DESCRIPTOR and a hex String under TAG_FILE_IDENTIFIER, and each
         * getter casts to the type its tag was stored with.
         */
        @JvmField
        val tlvs: SparseArray<Any> = SparseArray<Any>()
        /**
         * SparseArray.put replaces an existing key, so when a tag repeats in the FCP the last
         * occurrence wins.
         */
        fun putTlv(tag: Int, value: Any) {
            tlvs.put(tag, value)
        }

        /**
         * 0 when the file-size tag was absent; readFileLogical uses this as the READ_BINARY
         * length.
         */
        val fileSize: Int
            get() {
                val data: Any? = tlvs[TAG_FILE_SIZE]
                return if (null == data) {
                    Timber.i("getFileSize(): object was null")
                    0
                } else {
                    data as Int
                }
            }

        /**
         * Fifth descriptor byte read unsigned, e.g. descriptor 42 21 00 1C 0A gives 10 records; 0
         * for non-linear-fixed files or descriptors shorter than 5 bytes.
         */
        val recordCount: Int
            get() {
                if (!isLinearFixedStructure) {
                    Timber.i("getRecordCount(): Not a linear-fixed structure")
                    return 0
                }
                val data: Any = tlvs[TAG_FILE_DESCRIPTOR] ?: run {
                    Timber.i("getRecordCount(): Object was null")
                    return 0
                }
                val descriptor = data as ByteArray
                if (descriptor.size < 5) {
                    Timber.i("getRecordCount(): Failed to read descriptor")
                    return 0
                }
                return descriptor[4].toInt() and 0xFF
            }

        /**
         * Bytes 2 and 3 of the descriptor read as one big-endian number, so 42 21 00 1C gives
         * 0x001C = 28; 0 for non-linear-fixed files or descriptors shorter than 4 bytes.
         */
        val recordLength: Int
            get() {
                if (!isLinearFixedStructure) {
                    Timber.i("getRecordLength(): Not a linear-fixed structure")
                    return 0
                }
                val data: Any = tlvs[TAG_FILE_DESCRIPTOR] ?: run {
                    Timber.i("getRecordLength(): Object was null")
                    return 0
                }
                val descriptor = data as ByteArray
                if (descriptor.size < 4) {
                    Timber.i("getRecordLength(): Failed to read descriptor")
                    return 0
                }
                val hexValue = descriptor.copyOfRange(2, 4).bytesToHexString()
                return hexValue.toInt(16)
            }

        val isLinearFixedStructure: Boolean
            get() {
                val data: Any = tlvs[TAG_FILE_DESCRIPTOR] ?: run {
                    Timber.i("isLinearFixedStructure(): object was null")
                    return false
                }
                val descriptor = data as ByteArray
                if (descriptor.isEmpty()) {
                    Timber.i("isLinearFixedStructure(): Failed to read descriptor")
                    return false
                }
                // Only bit 0x02 of the first descriptor byte is tested: 0x42 gives true, 0x41
                // gives false; a missing or empty descriptor also gives false.
                return descriptor[0].toInt() and 0xFF and MASK_LINEAR_FIXED == MASK_LINEAR_FIXED
            }

        companion object
    }

    companion object {
        private val LOG_TAG = "SMF_" + Uicc::class.java.simpleName

        /**
         * Volatile so the unlocked read in get sees an instance fully constructed by another
         * thread.
         */
        @Volatile
        private var instance: Uicc? = null

        /**
         * The three AIDs are opened by clearProvisioning, provisionValue and
         * startPollingForPayload respectively.
         */
        private const val AID_CLEAR_PROVISIONING = "A00000003053F11083050101525354"

        private const val AID_PROVISION_VALUE = "A00000003053F11083050101505256"

        private const val AID_POLLING_PAYLOAD = "A00000003044F11566630101434931"
        /**
         * The three write commands drive provisionValue's block loop; COMMAND_SEND_DATA is also
         * the signal sent by startPollingForPayload.
         */
        private const val COMMAND_WRITE_FIRST = 0xA1
        private const val COMMAND_SEND_DATA = 0xA2
        private const val COMMAND_WRITE_LAST = 0xA3
        private const val COMMAND_SELECT_FILE = 0xA4
        private const val COMMAND_READ_BINARY = 0xB0
        private const val COMMAND_READ_RECORD = 0xB2
        /**
         * Used both as an APDU instruction in readFileLogical and as the command argument to
         * iccExchangeSimIO in readFileSimIO.
         */
        private const val COMMAND_GET_RESPONSE = 0xC0

        // Return FCP or not
        private const val OPTION_RETURN_FCP = 0x04
        /**
         * P2 of the logical-channel SELECT in doesFileExist, where only the status word is needed.
         */
        private const val OPTION_RETURN_NO_DATA = 0x0C

        // Set read mode to absolute
        private const val OPTION_ABSOLUTE_MODE = 4

        /**
         * The template tag must open the FCP reply, and the other three are the only tags
         * parseFileControlParameters keeps.
         */
        private const val TAG_FCP_TEMPLATE = 0x62
        private const val TAG_FILE_SIZE = 0x80
        private const val TAG_FILE_DESCRIPTOR = 0x82
        private const val TAG_FILE_IDENTIFIER = 0x83
        /**
         * Expected length of the GET_RESPONSE in readFileSimIO, whose bytes 2 and 3 then give the
         * file size.
         */
        private const val SIM_IO_RESPONSE_LENGTH = 15
        private const val MASK_LINEAR_FIXED = 0x02

        private const val RETRY_LIMIT = 3

        // Maximum number of hex characters sent in a single APDU
        private const val MAX_DATA_BLOCK_SIZE = 496

        /**
         * Public file IDs as 4-character hex strings, usable as doesFileExist path segments and
         * readFileLogical fileId values; the two *_INT constants hold IDs as Int for
         * readFileSimIO's fileId.
         */
        const val MF_SIM = "3F00"

        const val DF_ADF = "7FFF"

        // EF for IMSI
        const val EF_IMSI = "6F07"

        const val EF_APN = "6FF1"

        const val EF_GID1 = "6F3E"
        const val EF_GID2 = "6F3F"

        const val EF_SF_EUIMID = "6F74"

        const val EF_IMSI_M = "6F22"
        const val EF_MDN = "6F44"
        const val EF_MIPUPP = "6F4D"

        const val EF_ICCID_INT = 0x2FE2
        const val EF_IMSI_INT = 0x6F07

        const val EF_MSISDN = "6F40"
        const val EF_IMPI = "6F02"

        const val EF_IMPU = "6F04"
        /**
         * AIDs callers can pass to readFileLogical or doesFileExist to select an application over
         * its own logical channel.
         */
        const val AID_USIM = "A0000000871002F310FFFF89080000FF"

        const val AID_ISIM = "A0000000871004F310FFFF89080000FF"

        const val AID_CSIM = "A0000003431002F310FFFF89020000FF"

        /**
         * Returns true if the status word at the end of the hex string is "9000" or "9001", otherwise false
         *
         * @param response a string of hex-encoded bytes
         * @return true if the response ends with a success status word, otherwise false
         *
         */
        private fun isSuccessResponse(response: String?): Boolean {
            // Null, empty and anything shorter than one status word count as failure.
            if (response == null || response.isEmpty()) {
                return false
            }
            // The status bytes are the last four hex digits of the string
            if (response.length < 4) {
                return false
            }
            val truncatedResponse = response.substring(response.length - 4)
            if (truncatedResponse.isEmpty()) {
                return false
            }
            // Only 9000 and 9001 count; 61xx and 6Cxx fail here, which is why readFileLogical
            // handles them before calling this.
            return (truncatedResponse == "9000" || truncatedResponse == "9001")
        }

        /**
         * Parses the FCP
         *
         * @param response a hex-encoded string of the response
         * @return The parsed TLV tags and objects (specific to the type) or null if parsing failed
         */
        private fun parseFileControlParameters(response: String?): FileControlParameters? {
            if (response.isNullOrEmpty()) {
                Timber.i("parseFileControlParameters(): Did not provide a response")
                return null
            }
            try {
                val byteArray = hexStringToByteArray(response)
                if (null == byteArray || byteArray.isEmpty()) {
                    Timber.i("parseFileControlParameters(): Could not convert FCP to byte array")
                    return null
                }
                // Validate the data and initialize the structure
                if (byteArray[0].toInt() != TAG_FCP_TEMPLATE) {
                    Timber.i("parseFileControlParameters(): First tag was not FCP template")
                    return null
                }
                val fcp = FileControlParameters()
                // A single length byte bounds the walk, so bytes past it, such as a trailing 90 00
                // status word, are never read as TLVs.
                val fcpLength = byteArray[1].toInt() and 0xFF
                val tlvs = Arrays.copyOfRange(byteArray, 2, byteArray.size)
                Timber.v("parseFileControlParameters(): fcp tag=${byteArray[0]}, fcp length=$fcpLength")
                var i = 0
                // For 62 08 80 02 01 2C 82 02 42 21 90 00, fcpLength is 8: tag 80 with 2 bytes
                // gives file size 300, tag 82 with 2 bytes stores 42 21, then i reaches 8 and 90
                // 00 is ignored. Each tag and each length is read as one byte.
                while (i < fcpLength && i < tlvs.size) {
                    val tlv = tlvs[i++].toInt() and 0xFF
                    val tlvSize = if (i < fcpLength && i < tlvs.size) {
                        tlvs[i++].toInt() and 0xFF
                    } else {
                        Timber.v("parseFileControlParameters(): Length was too great after reading tag")
                        break
                    }
                    // Added extra check for malformed length which might take it beyond the end
                    if (i + tlvSize > fcpLength || i + tlvSize > tlvs.size) {
                        // A value running past fcpLength or the array is skipped without advancing
                        // over its data, so the next pass reads a tag from the byte right after
                        // that length.
                        Timber.v("parseFileControlParameters(): Length was too great after reading tlv size")
                        continue
                    }
                    val tlvData = ByteArray(tlvSize)
                    System.arraycopy(tlvs, i, tlvData, 0, tlvData.size)
                    i += tlvSize
                    Timber.v("parseFileControlParameters(): tlv=$tlv, tlvSize=$tlvSize, tlv data=${tlvData.bytesToHexString()}")
                    when (tlv) {
                        TAG_FILE_SIZE -> {
                            Timber.v("parseFileControlParameters(): Adding file size")
                            val hexValue = tlvData.bytesToHexString()
                            // The value bytes are read as one big-endian hex number, so 01 2C
                            // becomes 300.
                            fcp.putTlv(tlv, Integer.parseInt(hexValue, 16))
                        }
                        TAG_FILE_DESCRIPTOR -> {
                            Timber.v("parseFileControlParameters(): Adding file descriptor")
                            fcp.putTlv(tlv, tlvData)
                        }
                        TAG_FILE_IDENTIFIER -> {
                            Timber.v("parseFileControlParameters(): Adding file identifer")
                            fcp.putTlv(tlv, tlvData.bytesToHexString())
                        }
                        else -> Unit
                    }
                }
                // The result may hold none of the three tags; the getters then report 0 or false.
                return fcp
            } catch (e: Exception) {
                Timber.e(e, "parseFileControlParameters(): Failed to parse TLVs")
                // Any exception, such as a one-byte reply with no length byte, makes the whole
                // parse return null.
                return null
            }
        }

        @JvmStatic
        operator fun get(context: Context): Uicc {
            // Double-checked locking: the unlocked read serves the usual case, and the second
            // check inside the lock stops two threads from each building an instance. The context
            // is only used on the first call; later calls ignore it.
            return instance ?: synchronized(this) {
                instance ?: Uicc(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
