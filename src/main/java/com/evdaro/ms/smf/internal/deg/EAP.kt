/*
 * Builds a Base64 EAP identity packet, derives a 16-byte key from a USIM challenge response, and
 * parses raw EAP and EAP-AKA packets into header objects and attribute maps. Parsing runs in two
 * stages. EapPacket.parse splits off the five-byte EAP header. EapAkaPacket.parse then reuses that
 * result, takes the AKA subtype when the type is 23, and hands the rest to parseAttributes, which
 * keys each attribute by its id in a SparseArray. Key derivation does not depend on parsing: it
 * reads CK and IK from the USIM response, hashes them with the identity into a seed, and expands
 * that seed with the G helper.
 */
package com.evdaro.ms.smf.internal.deg

import logging.TreeLogger
import android.util.Base64
import android.util.SparseArray
import com.evdaro.ms.smf.internal.util.G
import com.evdaro.ms.smf.internal.util.bytesToHexString
import com.evdaro.ms.smf.internal.util.sha1
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Arrays
import kotlin.text.Charsets.UTF_8

/**
 * Builds and parses EAP and EAP-AKA packets.
 */
object EAP {
    private const val CODE_REQUEST = 1
    const val CODE_RESPONSE = 2
    const val SUBTYPE_AKA_CHALLENGE = 1
    const val SUBTYPE_AKA_SYNCHRONIZATION_FAILURE = 4
    const val SUBTYPE_AKA_CLIENT_ERROR = 14
    /**
     * Attribute ids, compared with the id byte stored in EapAkaAttribute.id and used as keys in
     * the attributes map.
     */
    const val AT_AUTN = 2
    const val AT_MAC = 11
    const val AT_RES = 3
    const val AT_RAND = 1
    const val AT_AUTS = 4
    const val AT_CLIENT_ERROR_CODE = 22
    /**
     * EAP_HEADER_LENGTH covers the code, identifier, two length bytes and type.
     * EAP_AKA_HEADER_LENGTH covers the subtype byte plus the two reserved bytes that
     * EapAkaPacket.parse skips.
     */
    const val EAP_AKA_HEADER_LENGTH = 3
    const val EAP_HEADER_LENGTH = 5
    const val EAP_TYPE_AKA_AUTHENTICATION = 23
    private const val EAP_TYPE_IDENTITY = 1


    /**
     * Builds a Base64 encoded EAP identity packet laid out as:
     *
     * Code (1 byte, 2) | Identifier (1 byte, 0) | Length (2 bytes, big endian) | Type (1 byte, 1) | IMSI identity bytes
     *
     * @param imsiIdentity (ex) "123456789012345"
     * @return the encoded packet, or null if the identity is empty
     */
    fun createIdentityRequest(imsiIdentity: String): String? {
        if (imsiIdentity.isEmpty()) {
            TreeLogger.info("createEapIdentityRequest(): IMSI Identity was empty")
            return null
        }
        val imsiBytes = imsiIdentity.toByteArray(UTF_8)
        // The length field counts the whole packet, header included, so a 15-character ASCII IMSI
        // gives 5 + 15 = 20, written as bytes 0x00 0x14.
        val buffer = ByteBuffer.allocate(EAP_HEADER_LENGTH + imsiBytes.size)
        buffer.put(CODE_RESPONSE.toByte()) // code
                .put(0.toByte()) // ID 0
                .putShort((EAP_HEADER_LENGTH + imsiBytes.size).toShort()) // length is big endian, 2 bytes
                .put(EAP_TYPE_IDENTITY.toByte()) // TYPE
                .put(imsiBytes) // Type-Data
        // NO_WRAP keeps the encoded output on one line with no trailing newline.
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
    }

    /**
     * Reads CK and IK from the USIM challenge response and forms a seed by running sha1 over the
     * identity, IK and CK. It expands the seed with G into four two-part blocks and returns bytes
     * 16 through 31 of their concatenation. It returns null when the response is too short to hold
     * both fields or the expansion comes out too small.
     */
    fun generateKAutKey(
        imsiIdentity: String,
        usimChallengeResponse: ByteArray
    ): ByteArray? {

        //=====================================================================
        // P A R S E   U S I M   R E S P O N S E   G I V E N   A B O V E
        //=====================================================================
        if (usimChallengeResponse.size < 2) {
            TreeLogger.info("generateMacKey(): USIM challenge response is less than 2.")
            return null
        }

        // Offset of the CK length byte, found by skipping the first two bytes plus the count held
        // in byte 1. With response[1] = 8, the CK length byte is at index 10. Bytes are signed, so
        // a value above 127 reads as negative.
        var ckLength = usimChallengeResponse[1] + 2
        if (usimChallengeResponse.size <= ckLength) {
            TreeLogger.info("generateMacKey(): not enough room for CK length")
            return null
        }

        val ckLen = usimChallengeResponse[ckLength].toInt()
        ckLength++
        TreeLogger.debug("CK Length: %s", ckLen)
        // There must be ckLen bytes after the length byte. With the length byte at index 10 and
        // ckLen 16, CK spans indexes 11 to 26, so the size must be at least 27.
        if (usimChallengeResponse.size <= ckLength + ckLen - 1) {
            TreeLogger.info("generateMacKey(): not enough room for CK")
            return null
        }
        // copyOfRange's end index is exclusive
        val ck = usimChallengeResponse.copyOfRange(ckLength, ckLength + ckLen)
        TreeLogger.debug("CK: %s bytes", ck.size)
        // ckLength now points at the IK length byte directly after CK. The name is reused as the
        // running read offset from here on.
        ckLength += ckLen

        //=====================================================================
        // W E   A R E   N O W   P A S T   T H E   C K   F I E L D!
        //=====================================================================
        if (usimChallengeResponse.size <= ckLength) {
            TreeLogger.info("generateMacKey(): Not enough room for IK length")
            return null
        }

        val ikLen = usimChallengeResponse[ckLength].toInt()
        ckLength++
        TreeLogger.debug("IK Length: %s", ikLen)
        // Same bound as for CK: the IK length byte must be followed by ikLen bytes.
        if (usimChallengeResponse.size <= ckLength + ikLen - 1) {
            TreeLogger.info("generateMacKey(): Not enough room for IK")
            return null
        }

        val ik = usimChallengeResponse.copyOfRange(ckLength, ckLength + ikLen)
        TreeLogger.debug("IK: %s bytes", ik.size)

        //=====================================================================
        // M A S T E R   K E Y
        //=====================================================================
        val identity = imsiIdentity.toByteArray(UTF_8)
        // The seed input order is identity, then IK, then CK. Changing the order changes every
        // derived key.
        val keyInputData = ByteArray(identity.size + ik.size + ck.size)
        System.arraycopy(identity, 0, keyInputData, 0, identity.size)
        System.arraycopy(ik, 0, keyInputData, identity.size, ik.size)
        System.arraycopy(ck, 0, keyInputData, identity.size + ik.size, ck.size)
        TreeLogger.debug("generateMacKey(): About to be SHA-1'd for master key: %s bytes", keyInputData.size)

        val mkey = sha1(keyInputData)

        TreeLogger.debug("generateMacKey(): Master key: %s bytes", mkey.size)

        //=====================================================================
        // I M P L E M E N T A T I O N
        //=====================================================================
        var xkey = BigInteger(1, mkey)
        TreeLogger.debug("generateMacKey(): XKEY SEED: %s bits", xkey.bitLength())
        val xSize = 160
        // All xkey arithmetic is done mod 2^160, which keeps the value within 160 bits.
        val modulo = BigInteger.valueOf(2L).pow(xSize)
        TreeLogger.debug("generateMacKey(): MODULO: %s", modulo)

        val buffer = arrayOfNulls<ByteArray>(4)
        var log = 0
        // There are four rounds. Each round produces two G outputs, and the two are joined into
        // one block.
        while (log < 4) {
            val kvals = arrayOfNulls<ByteArray>(2)
            var i = 0
            while (i < 2) {
                // (1) xkey j = 0 (j = 0 implicit)
                // (2) xkey j = (1 + xkey j-1 + wji ) mod 2^160
                val bigIntXkey = xkey.add(BigInteger.ZERO).mod(modulo)
                val xkeyBytes = bigIntXkey.toByteArray()
                // toByteArray adds a leading zero sign byte when the top bit is set, giving 21
                // bytes for a 160-bit value. Only that one byte is dropped, so a smaller value
                // comes out shorter than 20 bytes.
                val finalBuff = if (xkeyBytes[0].toInt() == 0) {
                    // if the first byte in this byte array is 0, remove it.
                    Arrays.copyOfRange(xkeyBytes, 1, xkeyBytes.size)
                } else {
                    xkeyBytes
                }
                kvals[i] = G(finalBuff)
                // The next xkey is (1 + xkey + w) mod 2^160, where w is the G output read as
                // unsigned. Each G call therefore feeds the next one.
                xkey = BigInteger.ONE.add(xkey)
                    .add(BigInteger(1, kvals[i]))
                    .mod(modulo)
                i++
            }
            TreeLogger.debug("w[0]=%s bytes, w[1]=%s bytes", kvals[0]?.size, kvals[1]?.size)
            val splice = kvals[0]
            val splice2 = kvals[1]
            // A block is stored only if both outputs are non-empty. Otherwise its slot stays null
            // and is skipped when joining, which lowers the total.
            if (splice != null && splice.isNotEmpty() && splice2 != null && splice2.isNotEmpty()) {
                val spliced = ByteArray(splice.size + splice2.size)
                System.arraycopy(splice, 0, spliced, 0, splice.size)
                System.arraycopy(splice2, 0, spliced, splice.size, splice2.size)
                buffer[log] = spliced
                TreeLogger.debug("x[%s]=%s bytes", log, spliced.size)
            }
            log++
        }

        // Two passes: the first sums the sizes of the non-null blocks, and the second copies them
        // in order into one array.
        var totalLength = 0
        for (aBuffer in buffer) {
            if (aBuffer != null) {
                totalLength += aBuffer.size
            }
        }
        val bufferFinal = ByteArray(totalLength)
        var currentBufferSize = 0
        for (aBuffer in buffer) {
            if (aBuffer != null) {
                System.arraycopy(aBuffer, 0, bufferFinal, currentBufferSize, aBuffer.size)
                currentBufferSize += aBuffer.size
            }
        }
        // The total byte count must reach 160. If G returns 20 bytes, each block is 40 bytes and
        // four blocks give 160, which passes. A single missing block drops the total to 120 and
        // yields null.
        if (currentBufferSize < xSize) {
            TreeLogger.info("generateMacKey(): Concatenated keys failed")
            return null
        }
        TreeLogger.debug("generateMacKey(): concatenated x value turned to bytes: %s bytes", bufferFinal.size)
        // Returns the 16 bytes at offsets 16 through 31. When blocks are 40 bytes, these lie
        // entirely inside the first block.
        return bufferFinal.copyOfRange(16, 32)
    }

    /**
     * Holder for a decoded EAP header. Values are kept as read, so bytes above 127 appear negative
     * and length is a signed 16-bit value.
     */
    class EapHeader {
        var code: Int = 0
        var identifier: Int = 0
        var length: Int = 0
        var type: Int = 0

        override fun toString(): String {
            val str = StringBuilder()
            str.append("[ EAP HEADER { code: ")
            str.append(code)
            str.append(", identifier: ")
            str.append(identifier)
            str.append(", length: ")
            str.append(length)
            str.append(", type: ")
            str.append(type)
            str.append(" } ]")
            return str.toString()
        }
    }

    /**
     * Generic EAP packet: the header plus the type-data bytes that follow it. EapAkaPacket extends
     * it with the AKA subtype and the parsed attributes.
     */
    open class EapPacket {
        var eapHeader = EapHeader()
        var data: ByteArray? = null

        /**
         * True only when the code byte equals 1.
         */
        val isRequest: Boolean
            get() = eapHeader.code == CODE_REQUEST

        fun isType(type: Int): Boolean {
            return eapHeader.type == type
        }

        override fun toString(): String {
            val bytes = bytesToHexString(data)
            return "[ EAP PACKET { eapHeader: $eapHeader, type-data: $bytes } ]"
        }

        companion object {

            /**
             * Reads code, identifier, the big-endian length and type from the first five bytes,
             * then copies everything after them into data. The length field is stored but does not
             * bound data, so any trailing bytes are kept. A five-byte packet gives empty data;
             * null, empty or shorter input gives null.
             */
            fun parse(packet: ByteArray?): EapPacket? {
                if (packet == null || packet.isEmpty()) {
                    TreeLogger.info("parse(): Packet was empty")
                    return null
                }
                var readTo = 0
                if (EAP_HEADER_LENGTH > packet.size) {
                    TreeLogger.info("parse(): Packet was too small, could not parse EAP header")
                    return null
                }

                val newEap = EapPacket()
                newEap.eapHeader = EapHeader()
                // get our code
                newEap.eapHeader.code = packet[readTo].toInt()
                readTo++
                // grab our identifier
                newEap.eapHeader.identifier = packet[readTo].toInt()
                readTo++
                // grab the next two bytes for message length
                val bytes = byteArrayOf(packet[readTo], packet[readTo + 1])
                readTo++
                // move up to the next read index
                readTo++
                // wrap / store it in an int
                newEap.eapHeader.length = ByteBuffer.wrap(bytes).short.toInt()
                // get our type (aka eap protocol)
                newEap.eapHeader.type = packet[readTo].toInt()
                readTo++
                // now read in data after our header
                newEap.data = packet.copyOfRange(readTo, packet.size)
                return newEap
            }
        }
    }

    /**
     * EAP packet whose type data is split into an AKA header and an id-keyed attribute map.
     * Instances with content come from parse.
     */
    class EapAkaPacket : EapPacket() {
        private var akaHeader: AkaHeader? = null
        var attributes: SparseArray<EapAkaAttribute> = SparseArray()

        /**
         * Returns false when the type is not 23 or no AKA header was parsed, so a packet of
         * another type never matches any subtype.
         */
        fun isSubtype(subtype: Int): Boolean {
            if (eapHeader.type != EAP_TYPE_AKA_AUTHENTICATION) {
                TreeLogger.info("isSubtype(): Checking subtype, but type not AKA")
                return false
            }
            val akaHeader = akaHeader
            if (akaHeader == null) {
                TreeLogger.info("isSubtype(): Checking subtype, but AKA header is null")
                return false
            }
            return akaHeader.subtype == subtype
        }

        override fun toString(): String {
            val subTypeInfo = akaHeader
            val bytes = bytesToHexString(data)
            return "[ EAP PACKET { eap-header: " + eapHeader +
                    ", aka-header: " + subTypeInfo +
                    ", type-data: " + bytes +
                    " } ]"
        }

        companion object {

            /**
             * Walks the buffer as a sequence of id byte, length byte and data. The length byte is
             * unsigned and counts 4-byte units, including the two header bytes. For example, bytes
             * 01 05 followed by 18 data bytes give length 20 and dataLen 18, and the next
             * attribute starts 20 bytes later. On a malformed attribute the loop stops, and
             * attributes read before it are still returned.
             */
            private fun parseAttributes(attributes: ByteArray?): SparseArray<EapAkaAttribute> {
                if (attributes == null || attributes.isEmpty()) {
                    TreeLogger.info("parseAttributes(): Attributes were null or empty")
                    return SparseArray(0)
                }
                val info = SparseArray<EapAkaAttribute>()
                var readTo = 0
                while (readTo < attributes.size) {
                    var skip = 0
                    val newAttr = EapAkaAttribute()
                    // move to the next readTo, and grab the byte
                    newAttr.id = attributes[readTo].toInt()
                    skip++
                    if (readTo + skip >= attributes.size) {
                        TreeLogger.info("parseAttributes(): Attribute malformed, only id exists")
                        break
                    }
                    // move to next readTo and figure out a length
                    // the length byte counts 4-byte units
                    newAttr.length = (attributes[readTo + skip].toInt() and 0xFF) * 4
                    newAttr.dataLen = newAttr.length - 2
                    skip++
                    if (newAttr.dataLen < 0) {
                        TreeLogger.info("parseAttributes(): Attribute malformed, length is zero")
                        break
                    }
                    if (readTo + skip >= attributes.size) {
                        TreeLogger.info("parseAttributes(): Attribute malformed, only id and length exist")
                        break
                    }
                    // move to next readTo and pull out the data
                    if (readTo + skip + newAttr.dataLen > attributes.size) {
                        TreeLogger.info("parseAttributes(): Attribute malformed, data smaller than length specifies")
                        break
                    }
                    TreeLogger.debug(
                        "parseAttributes(): Reading attr, position=%s, length=%s, read to=%s",
                        readTo + skip,
                        newAttr.length,
                        readTo + skip + newAttr.dataLen
                    )
                    newAttr.data = Arrays.copyOfRange(attributes, readTo + skip, readTo + skip + newAttr.dataLen)
                    skip += newAttr.dataLen
                    readTo += skip
                    // A repeated id overwrites the earlier entry, so the last attribute with that
                    // id wins.
                    info.put(newAttr.id, newAttr)
                }
                return info
            }

            /**
             * Runs EapPacket.parse first. For type 23, it reads the subtype from the first
             * type-data byte and skips the three-byte AKA header before parsing attributes. For
             * any other type no AKA header is set, and the whole type data is parsed as
             * attributes.
             */
            fun parse(packet: ByteArray?): EapAkaPacket? {

                val newAkaPacket = EapAkaPacket()
                val eapPacket: EapPacket = EapPacket.parse(packet)
                                           ?: run {
                                               TreeLogger.info("AKA.parse(): Couldn't pass EAP parsing, so bailing out of AKA parsing")
                                               return null
                                           }
                newAkaPacket.eapHeader = eapPacket.eapHeader
                val eapPacketData: ByteArray = eapPacket.data
                                               ?: run {
                                                   TreeLogger.info("AKA.parse(): Length of the data was too short")
                                                   return null
                                               }
                // Empty type data, as from a five-byte packet, is rejected here, so a header-only
                // EAP packet yields null.
                if (eapPacketData.isEmpty()) {
                    TreeLogger.info("AKA.parse(): Length of the data was too short")
                    return null
                }

                var readTo = 0
                if (eapPacket.isType(EAP_TYPE_AKA_AUTHENTICATION)) {
                    // packet is non-null here because EapPacket.parse returned a result, and that
                    // method returns null for null input.
                    if (EAP_AKA_HEADER_LENGTH > packet!!.size) {
                        TreeLogger.info("AKA.parse(): Packet specified AKA authentication type, but does not contain AKA header")
                        return null
                    }

                    val akaH = AkaHeader()
                    akaH.subtype = eapPacketData[readTo].toInt()
                    newAkaPacket.akaHeader = akaH
                    // Skips the subtype byte and the two reserved bytes.
                    readTo = EAP_AKA_HEADER_LENGTH
                }

                // When the type data holds only the AKA header, the packet is returned with its
                // subtype set, data left null and an empty attribute map.
                if (readTo >= eapPacketData.size) {
                    TreeLogger.debug("AKA.parse(): No type-data to parse")
                    return newAkaPacket
                }

                newAkaPacket.data =
                        eapPacketData.copyOfRange(readTo, eapPacketData.size)
                newAkaPacket.attributes = parseAttributes(newAkaPacket.data)
                return newAkaPacket
            }
        }
    }

    /**
     * AKA header: the subtype byte and two reserved bytes that follow the EAP header
     * (Code, Identifier, Length, Type = 23).
     */
    class AkaHeader {
        /**
         * Only the subtype is kept; the reserved bytes are not stored.
         */
        var subtype: Int = 0

        override fun toString(): String {
            val str = StringBuilder()
            str.append("[ AKA HEADER { subtype: ")
            str.append(subtype)
            str.append(" } ]")
            return str.toString()
        }
    }

    /**
     * A single AKA attribute: id byte, length byte (in 4-byte units) and the attribute data.
     */
    class EapAkaAttribute {
        /**
         * length is the full attribute size in bytes, including the id and length bytes. dataLen
         * is length minus those two bytes, and after parsing it equals the size of data.
         */
        var id: Int = 0
        var length: Int = 0
        var dataLen: Int = 0
        var data = ByteArray(0)

        override fun toString(): String {
            val bytes = bytesToHexString(data)

            val str = StringBuilder()
            str.append("[ ATTRIBUTE { id: ")
            str.append(id)
            str.append(", length: ")
            str.append(length)
            str.append(", data: ")
            str.append(bytes)
            str.append(" } ]")
            return str.toString()
        }
    }
}
