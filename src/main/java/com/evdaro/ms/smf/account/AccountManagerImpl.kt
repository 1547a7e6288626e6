package com.evdaro.ms.smf.account

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.subscriber.SubscriberInfo
import com.evdaro.ms.smf.subscriber.SubscriberInfoImpl
import logging.TreeLogger
import org.json.JSONArray
import java.lang.ref.WeakReference

/**
 * The **AccountManagerImpl** class is an internal representation of the APIs related to SMF account related APIs available to the consumer.
 *
 * See [AccountManager]
 */
internal class AccountManagerImpl private constructor(context: Context): BaseManager(context.applicationContext), AccountManager {
  companion object {
    @Volatile
    private var instance: AccountManagerImpl? = null

    /**
     * **AccountManagerImpl** factory method used to construct an instance of this object.
     * *Note: Only one instance of this class is provided and is a singleton object.*
     *
     * @param [context] An Android [Context] object.
     *
     * @return The expected instance of this class.
     */
    fun get(context: Context): AccountManagerImpl {
      // Double-checked locking: the volatile read skips the lock once set, and the second check
      // inside the lock keeps two threads from building two instances.
      return instance ?: synchronized(this) {
        instance ?: AccountManagerImpl(context).also {
          // Runs before the instance is assigned, so on first creation it does nothing.
          instance?.contextRef = WeakReference(context)
          instance = it
        }
      }
    }
  }

  /**
   * Only the application context is kept, so an Activity passed in is not held for the lifetime of
   * the singleton.
   */
  private var contextRef: WeakReference<Context>? = WeakReference(context.applicationContext)
  private val sprintServices: SprintServices = SprintServices.get(context.applicationContext)

  /**
   * Get the list of accounts.
   *
   * @param token The SMF OAuth access token.
   *
   * @return Returns a list of accounts.
   */
  @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
      MissingParameterException::class)
  override fun getAccounts(token: OAuthToken, useOta: Boolean): List<AccountInfo> {
    val apiLevel = sprintServices.clientApiLevel
    // The over the air flag is only sent to clients at API level 6 or above; otherwise no
    // parameters are sent at all.
    val params: Bundle? = if (useOta && apiLevel >= 6) {
      Bundle().apply { putBoolean("smf_use_ota", true) }
    } else {
      null
    }

    // request the JSON response from the client
    val response = sprintServices.request(token, SmfContract.Requests.REQUEST_METHOD_QUERY, "/smf/2.0/accounts", params)

    if (response == null) {
      TreeLogger.info("getAccounts(): failed to retrieve a response back from the client")
      return emptyList()
    }

    // A response without an "accounts" array, or with a value of another type, is treated as no
    // accounts instead of an error.
    val accountsArray = response.optJSONArray("accounts") ?: return emptyList()

    val result = mutableListOf<AccountInfo>()
    val size = accountsArray.length()

    if (size > 0) {
      for (i in 0..(size-1)) {
        // Entries that are not JSON objects give null and are skipped, so the result can be
        // shorter than the array.
        val account = AccountInfoImpl.fromJsonObject(accountsArray.optJSONObject(i))
        if (account != null) {
          result.add(account)
        }
      }
    }

    return result
  }

  /**
   * Get a list of subscribers under the given account.
   *
   * @param token The SMF OAuth access token.
   * @param ban The given account number to get subscriber details on.
   *
   * @return Returns a list of subscribers based on the account number provided.
   */
  @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class,
      MissingParameterException::class)
  override fun getAccountSubscribers(token: OAuthToken, ban: String, useOta: Boolean): List<SubscriberInfo> {
    // Unlike getAccounts, a Bundle is always sent here, empty when over the air is not used.
    val params = Bundle()
    val apiLevel = sprintServices.clientApiLevel
    if (useOta && apiLevel >= 6) {
      params.putBoolean("smf_use_ota", true)
    }

    // request the JSON response from the client
    val response = sprintServices.request(
        token,
        SmfContract.Requests.REQUEST_METHOD_QUERY,
        "/smf/2.0/accounts/{ban}/subscribers".replace("{ban}", ban),
        params
    )

    // A response missing "data" is reported the same way as no response at all.
    if (response == null || !response.has("data")) {
      TreeLogger.info("getAccountSubscribers(): failed to retrieve a response back from the client")
      return emptyList()
    }

    // Throws if "data" is present but not an array, and removes it from the response object.
    val arrayObj = response.remove("data") as JSONArray
    val retArray: ArrayList<SubscriberInfo> = ArrayList()

    val len = arrayObj.length()
    if (len > 0)
      for (i in 0..len-1) {
        val theObject = SubscriberInfoImpl.fromJsonObject(arrayObj.optJSONObject(i))
        retArray.add(theObject)
      }

    return retArray
  }
}
