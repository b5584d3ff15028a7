/*
 * Shows one transaction's customer details taken from a Trans object: onCreateView inflates the
 * layout and copies each customer field into its own EditText. The caller must assign trans after
 * newInstance and before the view is created, because the fields are read only once, here. Later
 * changes to trans do not refresh the boxes, and no code in this class copies edits made in them
 * back into trans.
 */
package com.galletix.rainsales.view.tab.setting.transhistory

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.galletix.rainsales.R
import com.galletix.rainsales.model.Trans

class HistoryCustFragment : Fragment() {
    private var summaryCustView: View? = null
    /**
     * Starts as a fresh Trans, so if no caller assigns one, every box shows whatever that default
     * object holds.
     */
    var trans = Trans()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        summaryCustView = inflater.inflate(R.layout.fragment_history_cust, container, false)

        // Each lookup is cast to EditText, so a layout id bound to a different widget type fails
        // here with ClassCastException.
        var custCodeTxt = summaryCustView!!.findViewById<View>(R.id.custCodeEditTxt) as EditText
        custCodeTxt.setText(trans.cust_code)

        var custNameTxt = summaryCustView!!.findViewById<View>(R.id.custNameEditTxt) as EditText
        custNameTxt.setText(trans.cust_name)

        var custAgentTxt = summaryCustView!!.findViewById<View>(R.id.custAgentEditTxt) as EditText
        custAgentTxt.setText(trans.agent)

        var custTermsTxt = summaryCustView!!.findViewById<View>(R.id.custTermsEditTxt) as EditText
        custTermsTxt.setText(trans.term)

        var custAddress1Txt = summaryCustView!!.findViewById<View>(R.id.custAddress1EditTxt) as EditText
        custAddress1Txt.setText(trans.address1)

        var custAddress2Txt = summaryCustView!!.findViewById<View>(R.id.custAddress2EditTxt) as EditText
        custAddress2Txt.setText(trans.address2)

        var custAddress3Txt = summaryCustView!!.findViewById<View>(R.id.custAddress3EditTxt) as EditText
        custAddress3Txt.setText(trans.address3)

        var custAddress4Txt = summaryCustView!!.findViewById<View>(R.id.custAddress4EditTxt) as EditText
        custAddress4Txt.setText(trans.address4)

        var custPhoneTxt = summaryCustView!!.findViewById<View>(R.id.custPhoneEditTxt) as EditText
        custPhoneTxt.setText(trans.phone)

        var custEmailTxt = summaryCustView!!.findViewById<View>(R.id.custEmailEditTxt) as EditText
        custEmailTxt.setText(trans.email)

        var custAttentionTxt = summaryCustView!!.findViewById<View>(R.id.custAttentionEditTxt) as EditText
        custAttentionTxt.setText(trans.attention)

        // The d_-prefixed fields fill a second set of boxes laid out like the first: four address
        // lines, then phone, email and attention.
        var custDAddress1Txt = summaryCustView!!.findViewById<View>(R.id.custDAddress1EditTxt) as EditText
        custDAddress1Txt.setText(trans.d_address1)

        var custDAddress2Txt = summaryCustView!!.findViewById<View>(R.id.custDAddress2EditTxt) as EditText
        custDAddress2Txt.setText(trans.d_address2)

        var custDAddress3Txt = summaryCustView!!.findViewById<View>(R.id.custDAddress3EditTxt) as EditText
        custDAddress3Txt.setText(trans.d_address3)

        var custDAddress4Txt = summaryCustView!!.findViewById<View>(R.id.custDAddress4EditTxt) as EditText
        custDAddress4Txt.setText(trans.d_address4)

        var custDPhoneTxt = summaryCustView!!.findViewById<View>(R.id.custDPhoneEditTxt) as EditText
        custDPhoneTxt.setText(trans.d_phone)

        var custDEmailTxt = summaryCustView!!.findViewById<View>(R.id.custDEmailEditTxt) as EditText
        custDEmailTxt.setText(trans.d_email)

        var custDAttentionTxt = summaryCustView!!.findViewById<View>(R.id.custDAttentionEditTxt) as EditText
        custDAttentionTxt.setText(trans.d_attention)

        return summaryCustView
    }

    companion object {
        @JvmStatic
        fun newInstance(): HistoryCustFragment {
            return HistoryCustFragment()
        }
    }
}
