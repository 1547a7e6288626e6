/*
 * Captures a Context when Android creates this provider and keeps it in a static field for code
 * that has no Context of its own. onCreate stores that context and then starts SimStateModule with
 * it; the query, insert, update, delete and getType overrides return null or 0, so the provider
 * serves no data.
 */
package com.valsaro.exceptionhandlersdk.utils

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import androidx.annotation.Keep
import simstate.SimStateModule

@Keep
class AsdkContextProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // When the provider's own context is null, neither the static field nor SimStateModule is
        // set.
        this.context?.also {
            AsdkContextProvider.context = it
            // The SIM state receiver's observer is bound here, before any broadcast can arrive.
            SimStateModule.start(it)
        }
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null;
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @get:JvmName("getContextValue")
        lateinit var context: Context

        fun getContext(): Context = context
    }
}
