package com.evdaro.ms.smf.account

import android.os.Parcel
import android.os.Parcelable
import com.evdaro.ms.smf.BaseResponseObject
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * The **AccountInfoImpl** class is the internal implementation of [AccountInfo], built from an SMF account
 * JSON response data object.
 *
 */
class AccountInfoImpl private constructor(): BaseResponseObject(), AccountInfo {
  /** The account's BAN. */
  override var accountNumber: String = ""
      private set

  /** The account's brand. */
  override var brand: String = ""
      private set

  /**
   * The account status.
   * See account's status constants:
   * [AccountInfo.ACCOUNT_STATUS_OPEN]
   * [AccountInfo.ACCOUNT_STATUS_SUSPENDED]
   * [AccountInfo.ACCOUNT_STATUS_CLOSED]
   * [AccountInfo.ACCOUNT_STATUS_CANCELLED]
   * [AccountInfo.ACCOUNT_STATUS_TENTATIVE]
   */
  override var status: String = ""
      private set

  /**
   * The account type.
   */
  override var accountType: String = ""
      private set

  /**
   * The account subtype.
   */
  override var accountSubtype: String = ""
      private set

  /** The number of active subscribers under the account. */
  override var activeSubscriberCount: Int = 0
      private set

  /** True if the account listed is delinquent, otherwise false. */
  override var isDelinquent: Boolean = false
      private set

  /** The account's bill cycle start day. */
  override var billCycleStartDay: Int? = null
      private set

  /**
   * The date the account was opened.
   */
  override var startDate: String = ""
      private set

  /** The account's preferred language setting. */
  override var preferredLanguage: String = ""
      private set

  /** The MDN of the account's administrator. */
  override var adminMdn: String? = null
      private set

  /**
   * The account's zip code.
   */
  override var zipCode: String? = null
      private set

  /**
   * The total amount due for the account cycle. Null if not available.
   */
  override var totalDue: String? = null
      private set

  /**
   * If the account has a spending limit set.
   */
  override var hasSpendingLimit: Boolean = false
      private set

  /**
   * Utility method to structure this objects data into JSON.
   */
  override fun toJSON(): JSONObject {
    // Keys whose value is null are left out of the result, since JSONObject.put with a null value
    // removes the key rather than storing JSON null.
    val json = JSONObject()

    // A failure part way through leaves the keys already written, so the returned object can be
    // partial rather than empty.
    try {
      json.put(KEY_ACCOUNT_NUMBER, accountNumber)
      json.put(KEY_BRAND, brand)
      json.put(KEY_STATUS, status)
      json.put(KEY_ACCOUNT_TYPE, accountType)
      json.put(KEY_ACCOUNT_SUBTYPE, accountSubtype)
      json.put(KEY_ACTIVE_SUBSCRIBER_COUNT, activeSubscriberCount)
      json.put(KEY_IS_DELINQUENT, isDelinquent)
      json.put(KEY_BILL_CYCLE_START_DAY, billCycleStartDay)
      json.put(KEY_START_DATE, startDate)
      json.put(KEY_PREFERRED_LANGUAGE, preferredLanguage)
      json.put(KEY_HAS_SPENDING_LIMIT, hasSpendingLimit)
      json.put(KEY_ADMIN_MDN, adminMdn)
      json.put(KEY_ZIP_CODE, zipCode)
      json.put(KEY_TOTAL_DUE, totalDue)
    } catch (e: JSONException) {
      TreeLogger.error(e, "Failed to create JSON")
    }

    return json
  }

  /**
   * Utility method to print this object in readable format.
   */
  override fun toString(): String = this.toJSON().toString()

  //region Parcelable Overrides
  private constructor(source: Parcel): this() {
    // Fields must be read in exactly the order writeToParcel writes them; a null string written to
    // the parcel reads back as an empty string here for the non-null fields.
    accountNumber = source.readString() ?: ""
    brand = source.readString() ?: ""
    status = source.readString() ?: ""
    accountType = source.readString() ?: ""
    accountSubtype = source.readString() ?: ""
    activeSubscriberCount = source.readInt()
    isDelinquent = source.readInt() != 0
    // The bill cycle start day is written as a nullable value, so a null survives a parcel round
    // trip.
    billCycleStartDay = source.readValue(Int::class.java.classLoader) as Int?
    startDate = source.readString() ?: ""
    preferredLanguage = source.readString() ?: ""
    adminMdn = source.readString()
    zipCode = source.readString()
    totalDue = source.readString()
    hasSpendingLimit = source.readInt() != 0
  }

  /**
   * A null destination writes nothing at all, so the reading constructor would find none of the
   * values it expects.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest?.writeString(accountNumber)
    dest?.writeString(brand)
    dest?.writeString(status)
    dest?.writeString(accountType)
    dest?.writeString(accountSubtype)
    dest?.writeInt(activeSubscriberCount)
    dest?.writeInt(if (isDelinquent) 1 else 0)
    // always written so the parcel layout matches the reading constructor
    dest?.writeValue(billCycleStartDay)
    dest?.writeString(startDate)
    dest?.writeString(preferredLanguage)
    dest?.writeString(adminMdn)
    dest?.writeString(zipCode)
    dest?.writeString(totalDue)
    dest?.writeInt(if (hasSpendingLimit) 1 else 0)
  }

  /**
   * No file descriptors are written, so no special content flags are reported.
   */
  override fun describeContents(): Int = 0
  //endregion

  companion object {
    private const val KEY_ADMIN_MDN = "adminMdn"
    private const val KEY_ZIP_CODE = "zipCode"
    private const val KEY_TOTAL_DUE = "totalDue"

    private const val KEY_ACCOUNT_NUMBER = "accountNumber"
    private const val KEY_BRAND = "brand"
    private const val KEY_STATUS = "status"
    private const val KEY_ACCOUNT_TYPE = "accountType"
    private const val KEY_ACCOUNT_SUBTYPE = "accountSubtype"
    private const val KEY_ACTIVE_SUBSCRIBER_COUNT = "activeSubscriberCount"
    private const val KEY_IS_DELINQUENT = "isDelinquent"
    private const val KEY_BILL_CYCLE_START_DAY = "billCycleStartDay"
    private const val KEY_START_DATE = "startDate"
    private const val KEY_PREFERRED_LANGUAGE = "preferredLanguage"
    private const val KEY_HAS_SPENDING_LIMIT = "hasSpendingLimit"

    /**
     * Android looks up this field by name through reflection to rebuild instances, so it must stay
     * a public static field named CREATOR.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<AccountInfoImpl> = object : Parcelable.Creator<AccountInfoImpl> {
      override fun createFromParcel(source: Parcel): AccountInfoImpl = AccountInfoImpl(source)
      override fun newArray(size: Int): Array<AccountInfoImpl?> = arrayOfNulls(size)
    }

    /**
     * Factory method to construct an [AccountInfo] object for this [jsonObject] argument.
     *
     * @param [jsonObject] the [JSONObject] representation of this SMF object
     *
     * @return The expected instance of this data object.
     */
    fun fromJsonObject(jsonObject: JSONObject?): AccountInfo? {
      var obj: AccountInfoImpl? = null

      if (jsonObject != null) {
        // Keys are taken out of the caller's object with remove, so the passed JSONObject is
        // changed by this call and only unknown keys remain afterwards.
        obj = AccountInfoImpl()
        obj.also {
          // These fields are required: a missing key makes remove return null and the cast to
          // String throws, and so does a value of a different type.
          it.accountNumber = jsonObject.remove(KEY_ACCOUNT_NUMBER) as String
          it.brand = jsonObject.remove(KEY_BRAND) as String
          it.status = jsonObject.remove(KEY_STATUS) as String
          it.accountType = jsonObject.remove(KEY_ACCOUNT_TYPE) as String
          it.accountSubtype = jsonObject.remove(KEY_ACCOUNT_SUBTYPE) as String

          // Optional numeric and boolean fields keep their defaults of 0, false or null when the
          // key is absent; a present value of the wrong JSON type still throws on the cast.
          if (jsonObject.has(KEY_ACTIVE_SUBSCRIBER_COUNT)) {
            it.activeSubscriberCount = jsonObject.remove(KEY_ACTIVE_SUBSCRIBER_COUNT) as Int
          }
          if (jsonObject.has(KEY_IS_DELINQUENT)) {
            it.isDelinquent = jsonObject.remove(KEY_IS_DELINQUENT) as Boolean
          }
          if (jsonObject.has(KEY_BILL_CYCLE_START_DAY)) {
            it.billCycleStartDay = jsonObject.remove(KEY_BILL_CYCLE_START_DAY).takeUnless { v -> v == JSONObject.NULL } as Int?
          }

          // Start date and preferred language are required in the same way as the fields above.
          it.startDate = jsonObject.remove(KEY_START_DATE) as String
          it.preferredLanguage = jsonObject.remove(KEY_PREFERRED_LANGUAGE) as String

          if (jsonObject.has(KEY_HAS_SPENDING_LIMIT)) {
            it.hasSpendingLimit = jsonObject.remove(KEY_HAS_SPENDING_LIMIT) as Boolean
          }

          // These three accept a missing key or a JSON null value in the response as null.
          it.adminMdn = jsonObject.remove(KEY_ADMIN_MDN).takeUnless { v -> v == JSONObject.NULL } as String?
          it.zipCode = jsonObject.remove(KEY_ZIP_CODE).takeUnless { v -> v == JSONObject.NULL } as String?
          it.totalDue = jsonObject.remove(KEY_TOTAL_DUE).takeUnless { v -> v == JSONObject.NULL } as String?

          // keep any remaining keys that are not covered above
          it.parseUndefinedKeys(jsonObject)
        }
      }

      return obj
    }
  }
}
