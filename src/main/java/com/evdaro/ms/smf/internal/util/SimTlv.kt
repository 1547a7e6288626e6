package com.evdaro.ms.smf.internal.util

/**
 * Class SimTlv can be used to iterate over and retrieve the SIM Toolkit Data Objects that are stored in the SIM
 * Records.
 *
 * The constructor of this class is given a buffer containing TLV encoded data, as well as an offset. The data
 * at this offset is the first byte of the tag of the TLV object to be inspected.
 *
 * Now, the Tag, Length, and Data values of the first TLV object are processed, and stored into the object.
 * The constructor then returns.
 *
 * If the supplied data failed to make a valid TLV object, calls to getTag() will return 0 and calls to
 * getData() will return null.
 *
 * If the first TLV object supplied to the constructor was valid, calls to nextObject() will return true if
 * and only if another TLV object was successfully parsed from the next position in the provided data.
 * Otherwise it will return false.
 */
class SimTlv(mRecord: ByteArray, mTlvOffset: Int, mTlvLength: Int) {
    private var offset: Int = 0
    private var dataOffset: Int = 0
    private var dataLength: Int = 0
    private val data = mRecord
    private val tlvOffset = mTlvOffset
    private val tlvLength = mTlvLength
    private var valid: Boolean = false

    val tag: Int
        get() = if (!valid) {
            0
        } else {
            data[offset].toInt() and 0xff
        }

    init {
        offset = tlvOffset
        valid = parseHeader()
    }

    private fun parseHeader(): Boolean {
        try {
            // A tag byte of 0x00 or 0xFF marks padding or an unused record, not a TLV object.
            if (data[offset] == 0.toByte() || data[offset].toInt() and 0xff == 0xff)
                return false

            // Length is one or two bytes
            if (data[offset + 1].toInt() and 0xff < 0x80) {

                dataLength = data[offset + 1].toInt() and 0xff
                dataOffset = offset + 2

            } else if (data[offset + 1].toInt() and 0xff == 0x81) {

                dataLength = data[offset + 2].toInt() and 0xff
                dataOffset = offset + 3

            } else {
                return false
            }

            // make sure we didn't walk off the end
            return dataOffset + dataLength <= tlvOffset + tlvLength

        } catch (e: ArrayIndexOutOfBoundsException) {
            return false
        }

    }

    /**
     * Once invalid, the parser stays invalid; it cannot resume after a bad object.
     */
    fun nextObject(): Boolean {
        if (!valid)
            return false

        offset = dataOffset + dataLength
        valid = parseHeader()
        return valid
    }

    fun getData(): ByteArray? {
        if (!valid)
            return null

        // Returns a copy, so changing it does not touch the record buffer.
        val data = ByteArray(dataLength)
        System.arraycopy(this.data, dataOffset, data, 0, dataLength)
        return data
    }
}
