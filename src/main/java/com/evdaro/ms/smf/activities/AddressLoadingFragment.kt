/*
 * Shows the address loading layout and has no behaviour of its own.
 */
package com.evdaro.ms.smf.activities

import androidx.fragment.app.Fragment

import com.evdaro.ms.smf.R

internal class AddressLoadingFragment: Fragment(R.layout.fragment_sprint_smf_address_loading)
