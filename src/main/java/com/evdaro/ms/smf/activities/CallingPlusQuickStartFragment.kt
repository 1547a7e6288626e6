/*
 * Runs a short paged walkthrough inside one fragment, swapping the icon, texts, text widths and
 * button states in place instead of switching screens. onCreate picks one of two page sequences,
 * onCreateView binds the views and draws page 0, and each primary-button click advances the shared
 * step counter and redraws through showStep. Moving past the last page, or pressing skip, hands
 * control to the host activity through QuickStartListener, so the host must implement that
 * interface. The host must also forward back presses to onBackPressed for the counter to move
 * backwards.
 */
package com.evdaro.ms.smf.activities

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.device.doesDeviceSupportCallingPlus

/**
 * Quick Start content page. Shows the Calling Plus features or the WiFi calling features,
 * depending on whether the device supports Calling Plus.
 */

internal class CallingPlusQuickStartFragment : Fragment(), View.OnClickListener {

    /**
     * Bound in onCreateView. showStep touches all five views, so it must not run before that
     * binding.
     */
    private lateinit var mIcon: ImageView
    private lateinit var mTitle: TextView
    private lateinit var mSummary: TextView
    private lateinit var mNext: Button
    private lateinit var mSkip: Button

    /**
     * Index of the page on screen. Next raises it by one, onBackPressed lowers it, and showStep
     * maps it to content.
     */
    private var step: Int = 0
    /**
     * Set once in onCreate and read on every showStep call: true selects the five-page sequence,
     * false the four-page one.
     */
    private var supportsCallingPlus: Boolean = false

    /**
     * Each drawn page sets every visual attribute itself, so no page relies on what the previous
     * one left behind. The index just past each sequence's last page draws nothing and reports
     * completion instead.
     */
    private fun showStep(index: Int) {
        // The cast requires the title and description to sit directly in a RelativeLayout; any
        // other parent makes it throw ClassCastException.
        val titleLayoutParams = mTitle.layoutParams as RelativeLayout.LayoutParams
        val descLayoutParams = mSummary.layoutParams as RelativeLayout.LayoutParams

        // show the calling features or WFC features based on whether Calling Plus is supported
        if (supportsCallingPlus) {
            when (index) {
                0 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_calling_plus_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_cp_desc_logo)

                    mTitle.setText(R.string.sprint_smf_cp_more_ways_title)
                    mSummary.setText(R.string.sprint_smf_cp_more_ways_summary)

                    // Each page gives its title and description their own fixed widths, converted
                    // from dp, so the text wraps differently per page. Assigning layoutParams back
                    // is what makes the views re-measure with the new widths.
                    titleLayoutParams.width = dpToPx(252)
                    descLayoutParams.width = dpToPx(215)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_next)
                    mSkip.visibility = View.VISIBLE
                }
                1 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_enjoy_browsing_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_cp_desc_browsing)

                    mTitle.setText(R.string.sprint_smf_cp_browse_title)
                    mSummary.setText(R.string.sprint_smf_cp_browse_summary)

                    titleLayoutParams.width = dpToPx(252)
                    descLayoutParams.width = dpToPx(215)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_next)
                    mSkip.visibility = View.VISIBLE
                }
                2 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_stay_connected_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_cp_desc_stay_connected)

                    mTitle.setText(R.string.sprint_smf_cp_stay_connected_title)
                    mSummary.setText(R.string.sprint_smf_cp_stay_connected_summary)

                    titleLayoutParams.width = dpToPx(210)
                    descLayoutParams.width = dpToPx(221)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_next)
                    mSkip.visibility = View.VISIBLE
                }
                3 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_intl_calls_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_wfc_desc_intl)

                    mTitle.setText(R.string.sprint_smf_cp_intl_calls_title)
                    mSummary.setText(R.string.sprint_smf_cp_intl_calls_summary)

                    titleLayoutParams.width = dpToPx(270)
                    descLayoutParams.width = dpToPx(222)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_next)
                    mSkip.visibility = View.VISIBLE
                }
                4 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_start_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_wfc_desc_started)

                    mTitle.setText(R.string.sprint_smf_cp_get_started_title)
                    mSummary.setText(R.string.sprint_smf_cp_get_started_summary)

                    titleLayoutParams.width = dpToPx(252)
                    descLayoutParams.width = dpToPx(225)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    // Only the last drawn page shows the done label and hides skip. INVISIBLE
                    // keeps the button's space, so the layout does not shift.
                    mNext.setText(R.string.sprint_smf_done)
                    mSkip.visibility = View.INVISIBLE
                }
                // Reached by pressing Next on page 4, which moves step to 5. The host decides what
                // follows; nothing on screen changes here.
                5 -> {
                    (activity as QuickStartListener).onDoneClicked()
                }
                else -> {  // do nothing
                }
            }
        } else {
            // Same pattern with one page fewer: pages 0 to 3 are drawn and index 4 reports
            // completion.
            when (index) {
                0 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_more_ways_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_wfc_desc_smartphone)

                    mTitle.setText(R.string.sprint_smf_cp_more_ways_title)
                    mSummary.setText(R.string.sprint_smf_wfc_more_ways_summary)

                    titleLayoutParams.width = dpToPx(252)
                    descLayoutParams.width = dpToPx(237)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_next)
                    mSkip.visibility = View.VISIBLE
                }
                1 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_wifi_calling_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_wfc_desc_wifi)

                    mTitle.setText(R.string.sprint_smf_wfc_free_wifi_title)
                    mSummary.setText(R.string.sprint_smf_wfc_free_wifi_summary)

                    titleLayoutParams.width = dpToPx(252)
                    descLayoutParams.width = dpToPx(227)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_next)
                    mSkip.visibility = View.VISIBLE
                }
                2 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_intl_calls_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_wfc_desc_intl)

                    mTitle.setText(R.string.sprint_smf_cp_intl_calls_title)
                    mSummary.setText(R.string.sprint_smf_cp_intl_calls_summary)

                    titleLayoutParams.width = dpToPx(273)
                    descLayoutParams.width = dpToPx(220)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_next)
                    mSkip.visibility = View.VISIBLE
                }
                3 -> {
                    mIcon.setImageResource(R.drawable.ic_qs_start_icon)
                    mIcon.contentDescription = getString(R.string.sprint_smf_wfc_desc_started)

                    mTitle.setText(R.string.sprint_smf_cp_get_started_title)
                    mSummary.setText(R.string.sprint_smf_wfc_get_started_summary)

                    titleLayoutParams.width = dpToPx(180)
                    descLayoutParams.width = dpToPx(215)
                    mTitle.layoutParams = titleLayoutParams
                    mSummary.layoutParams = descLayoutParams
                    mNext.setText(R.string.sprint_smf_done)
                    mSkip.visibility = View.INVISIBLE
                }
                // Pressing done on page 3 lands here with step at 4.
                4 -> {
                    (activity as QuickStartListener).onDoneClicked()
                }
                else -> {  // do nothing
                }
            }
        }
    }

    /**
     * Scales dp by the screen density and truncates toward zero. For example, 252 dp at density
     * 2.625 gives 661.5, stored as 661; at density 2.0 it gives 504.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Called by the host, not by the framework. Above page 0 it steps back, redraws and returns
     * true; on page 0 it returns false so the host handles back itself. Example: on page 2, one
     * press sets step to 1 and redraws page 1.
     */
    internal fun onBackPressed(): Boolean {
        var isBackHandled = false
        if (step > 0) {
            isBackHandled = true
            step--
            showStep(step)
        }
        return isBackHandled
    }

    /**
     * The host activity must implement these. Both are reached through an unchecked cast of
     * activity, which throws if the host does not implement the interface.
     */
    interface QuickStartListener {
        fun onDoneClicked()
        fun onSkipClicked()
    }

    /**
     * One listener serves both buttons, telling them apart by view id; clicks from any other view
     * are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.sprint_smf_qs_content_skip -> {
                (activity as QuickStartListener).onSkipClicked()
            }
            R.id.sprint_smf_qs_primary_action -> {
                // The prefix increment stores the new value before the call. From page 0 this
                // shows page 1, and step stays in step with the screen.
                showStep(++step)
            }
        }
    }

    /**
     * Running this before onCreateView means the first showStep(0) already uses the right
     * sequence.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = activity
        supportsCallingPlus = doesDeviceSupportCallingPlus(context)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val contentView = inflater.inflate(
                R.layout.fragment_sprint_smf_qs_content, container, false)
        // The !! makes a missing id fail here with a NullPointerException rather than later inside
        // showStep.
        mIcon = contentView.findViewById<ImageView>(R.id.sprint_smf_qs_content_icon)!!
        mTitle = contentView.findViewById<TextView>(R.id.sprint_smf_qs_content_title)!!
        mSummary = contentView.findViewById<TextView>(R.id.sprint_smf_qs_content_desc)!!
        mSkip = contentView.findViewById<Button>(R.id.sprint_smf_qs_content_skip)!!
        // Both buttons route to onClick on this fragment.
        mSkip.setOnClickListener(this)
        mNext = contentView.findViewById<Button>(R.id.sprint_smf_qs_primary_action)!!
        mNext.setOnClickListener(this)

        // Must follow the bindings above, since showStep reads every lateinit view.
        showStep(0)
        return contentView
    }
}
