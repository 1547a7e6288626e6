/*
 * Describes toolbar styling as a color, close and back icon resource ids, and two flags; every
 * field has a default.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep
import app.sdk.resources.Colors
import app.resources.ResourceIds

@Keep
data class CustomToolbar (
    val color: Int = Colors.asdk_toolbar_color,
    val closeIconDrawable :Int = ResourceIds.ic_asdk_toolbar_close,
    val backIconDrawable :Int = ResourceIds.ic_asdk_toolbar_back,
    val visibility :Boolean = true,
    val customize :Boolean = true
    )
