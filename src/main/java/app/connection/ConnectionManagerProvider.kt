/*
 * Returns the ConnectionManager that ConnectionManager.get supplies for the given Context.
 */
package app.connection

import android.content.Context
import com.evdaro.ms.smf.network.ConnectionManager

fun getConnectionManager(context: Context) =
    ConnectionManager.get(context)
