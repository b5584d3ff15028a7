/*
 * Binds one stock row of the add-to-cart list and keeps its quantity box in step with the order
 * details in transDtlList. The plus and minus buttons, losing focus on the quantity box and
 * pressing Enter all lead to one of three outcomes. The detail at idxDtl is re-quantified, a new
 * detail is added through the activity, or that detail is deleted. After each change
 * AddToCartActivity applies price rules, recalculates totals and refreshes the cart badge. Every
 * handler casts the view's context to AddToCartActivity, and transManager and compInfo must be
 * assigned before any tap or key reaches the row.
 */
package com.galletix.rainsales.view.holder

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.order.AddToCartActivity

/**
 * A row holder whose cart state lives in the three mutable fields below, so whoever binds it must
 * set them to match the stock shown.
 */
class AddToCartTableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Details the row reads by idxDtl; the code expects an item added through addNewItem to appear
     * here at the end, otherwise the reads after adding throw IndexOutOfBoundsException.
     */
    var transDtlList = arrayListOf<TransDtl>()
    /**
     * Used only to format quantities and prices; touching it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transManager: TransManager
    /**
     * Supplies stock_decimal for quantity formatting and price_decimal for price formatting.
     */
    lateinit var compInfo: CompanyInfo

    /**
     * Position of this row's detail in transDtlList; it only means something while isAdd is true.
     */
    var idxDtl: Int = 0
    /**
     * True while this stock has a detail in the cart; it picks between updating the detail at
     * idxDtl and adding a new one.
     */
    var isAdd: Boolean = false

    /**
     * Each lookup casts to a concrete widget, so the list_stock_table layout must contain every id
     * with the matching type.
     */
    var stkDescTxtView = itemView.findViewById<View>(R.id.stkDescTxtView) as TextView
    var stkCodeTxtView= itemView.findViewById<View>(R.id.stkCodeTxtView) as TextView
    var stkPriceTxtView = itemView.findViewById<View>(R.id.stkPriceTxtView) as TextView
    var stkBalQtyTxtView= itemView.findViewById<View>(R.id.stkBalQtyTxtView) as TextView
    var plusBtn = itemView.findViewById<View>(R.id.plusBtn) as Button
    var qtyEditTxt = itemView.findViewById<View>(R.id.qtyEditTxt) as EditText
    var minusBtn = itemView.findViewById<View>(R.id.minusBtn) as Button
    var stkImgView= itemView.findViewById<View>(R.id.stkImgView) as ImageView
    var stkPriceInfoImgView= itemView.findViewById<View>(R.id.stkPriceInfoImgView) as ImageView


    /**
     * Inflates the row without attaching it, since RecyclerView attaches holder views itself.
     */
    constructor(viewGroup: ViewGroup) : this(
        LayoutInflater.from(viewGroup.context).inflate(
            R.layout.list_stock_table, viewGroup, false
        )
    )

    /**
     * Installs every listener on each bind, so the lambdas capture this stk and read isAdd and
     * idxDtl at the moment they run, not at bind time.
     */
    fun bindView(stk : Stock) {

        // Focus is cleared first because losing focus runs the commit logic below, which may add
        // or delete the item; viewDetail then receives the updated idxDtl and isAdd.
        stkImgView.setOnClickListener {
            if (qtyEditTxt.isFocused){
                qtyEditTxt.clearFocus()
                (it.context as AddToCartActivity).hideKeyboard(itemView)
            }
            (it.context as AddToCartActivity).viewDetail(stk,idxDtl,isAdd)
        }
        // Same order as the image tap: commit any typed quantity, then open the detail view.
        stkDescTxtView.setOnClickListener {
            if (qtyEditTxt.isFocused){
                qtyEditTxt.clearFocus()
                (it.context as AddToCartActivity).hideKeyboard(itemView)
            }
            (it.context as AddToCartActivity).viewDetail(stk,idxDtl,isAdd)
        }
        // Same order again for taps on the code text.
        stkCodeTxtView.setOnClickListener {
            if (qtyEditTxt.isFocused){
                qtyEditTxt.clearFocus()
                (it.context as AddToCartActivity).hideKeyboard(itemView)
            }
            (it.context as AddToCartActivity).viewDetail(stk,idxDtl,isAdd)
        }

        // Opens price info without clearing focus, so a quantity being typed stays uncommitted.
        stkPriceInfoImgView.setOnClickListener {
            (it.context as AddToCartActivity).viewPriceInfo(stk)
        }

        // Commits any typed quantity through the focus handler before adding one, so the increment
        // starts from the committed value.
        this.plusBtn.setOnClickListener {
            //check qtyEditTxt is focus or not.If yes clear it.
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                (it.context as AddToCartActivity).hideKeyboard(itemView)
            }

            //check Boolean isAdd
            if (isAdd) {
                //is true -> qtyEditText is contains Double
                val add_dtl = transDtlList.get(idxDtl)
                // Adds exactly 1 whatever stock_decimal allows, e.g. 2.5 becomes 3.5.
                add_dtl.quantity = add_dtl.quantity + 1

                // The box shows the detail's quantity, not the old text plus one.
                qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal,add_dtl.quantity))

                // The price rule may change unit_price for the new quantity, so the returned
                // detail is shown and passed on instead of add_dtl.
                val new_dtl = (it.context as AddToCartActivity).checkPriceRule(add_dtl)
                val strUnitPrice = transManager.priceFormatDouble(compInfo.price_decimal,new_dtl.unit_price)
                stkPriceTxtView.setText(strUnitPrice)

                //update trans dtl unit_price, quantity's subtotal_amount
                (it.context as AddToCartActivity).calculateTransHdrAndDtl(new_dtl, idxDtl)

            } else {
                //is false -> item is not in the cart yet
                //create new TransDtl and add
                isAdd = true
                val strQty = transManager.numberFormatDouble(compInfo.stock_decimal,1.toDouble())
                qtyEditTxt.setText(strQty)

                // Both branches give transDtlList.size (0 when empty), so idxDtl points at the
                // slot the new detail is expected to take at the end.
                if (transDtlList.size == 0) {
                    idxDtl = 0
                } else {
                    idxDtl = transDtlList.size
                }
                (it.context as AddToCartActivity).addNewItem(stk,strQty.toDouble())

                //call update cart_count from here.
                (it.context as AddToCartActivity).updateCartBadge()

                // Reads the just-added detail back to show the unit price it was created with.
                val new_dtl = transDtlList.get(idxDtl)
                val strUnitPrice = transManager.priceFormatDouble(compInfo.price_decimal,new_dtl.unit_price)
                stkPriceTxtView.setText(strUnitPrice)
            }


        }

        // Removes one unit, or the whole line when the box holds 1 or less.
        this.minusBtn.setOnClickListener {
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                (it.context as AddToCartActivity).hideKeyboard(itemView)
            }

            // The decision uses the box text, not the detail's stored quantity, so it relies on
            // the focus handler above having written them in step.
            val strQtyEditTxt = qtyEditTxt.text.toString()
            if (isAdd && strQtyEditTxt.length > 0) {
                //quantity above 1 is decreased, otherwise the item is removed
                val doubleValue = strQtyEditTxt.toDoubleOrNull()
                // Text above 1 is lowered, e.g. 1.5 becomes 0.5; text of exactly 1, any value
                // below it, or text that is not a number deletes the line.
                if (doubleValue != null && doubleValue > 1) {
                    //update value with minus 1
                    val add_dtl = transDtlList.get(idxDtl)
                    add_dtl.quantity = add_dtl.quantity - 1

                    // Shows the lowered quantity in the configured number of stock decimals.
                    qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal,add_dtl.quantity))
                    // Rechecks the price rule because the lower quantity may fall out of a price
                    // break.
                    val new_dtl =  (it.context as AddToCartActivity).checkPriceRule(add_dtl)
                    val strUnitPrice = transManager.priceFormatDouble(compInfo.price_decimal,new_dtl.unit_price)
                    stkPriceTxtView.setText(strUnitPrice)

                    //calculate subtotal_amount from here
                    (it.context as AddToCartActivity).calculateTransHdrAndDtl(new_dtl,idxDtl)
                } else {
                    //delete this detail from arr list
                    (it.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                    //update UI cart_count badge
                    (it.context as AddToCartActivity).updateCartBadge()

                    // After deletion the row no longer owns a detail, so a later plus starts a
                    // fresh line instead of writing to a stale idxDtl.
                    isAdd = false
                    qtyEditTxt.setText("")
                    Toast.makeText(it.context, "1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                }
            }

        }

        // Commits whatever was typed once the box loses focus; the taps and the Enter key both
        // rely on this by calling clearFocus.
        qtyEditTxt.setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View, focused: Boolean) {
                // Gaining focus does nothing, so only completed edits are committed.
                if (!focused){
                    val strQtyEditTxt = qtyEditTxt.text.toString()
                    if (strQtyEditTxt.length > 0){
                        val doubleValue = strQtyEditTxt.toDoubleOrNull()
                        // Only positive numbers keep or create a line; zero, negatives and
                        // unparsable text fall to the removal branch.
                        if (doubleValue != null && doubleValue > 0){
                            if (isAdd){
                                val new_dtl = transDtlList.get(idxDtl)
                                // The stored quantity is the formatted text parsed back, so it
                                // holds only what the stock_decimal formatting keeps.
                                val value = transManager.numberFormatDouble(compInfo.stock_decimal,doubleValue)
                                new_dtl.quantity = value.toDouble()

                                // Rewrites the box in its formatted form.
                                qtyEditTxt.setText(value)

                                // The price rule result, not new_dtl, is what gets shown and
                                // recalculated.
                                val after_pricerule_dtl =  (view.context as AddToCartActivity).checkPriceRule(new_dtl)
                                val strUnitPrice = transManager.priceFormatDouble(compInfo.price_decimal,after_pricerule_dtl.unit_price)
                                stkPriceTxtView.setText(strUnitPrice)

                                (view.context as AddToCartActivity).calculateTransHdrAndDtl(after_pricerule_dtl,idxDtl)

                            }else{
                                // Typing a positive number into an empty row creates the cart
                                // line, as the plus button does but with the typed quantity.
                                isAdd = true
                                val newQty = transManager.numberFormatDouble(compInfo.stock_decimal,doubleValue)
                                qtyEditTxt.setText(newQty)

                                // Same as the plus button: the new detail is expected at index
                                // transDtlList.size.
                                if (transDtlList.size == 0) {
                                    idxDtl = 0
                                } else {
                                    idxDtl = transDtlList.size
                                }
                                (view.context as AddToCartActivity).addNewItem(stk,newQty.toDouble())

                                //call update cart_count from here.
                                (view.context as AddToCartActivity).updateCartBadge()

                                // Shows the starting unit price of the newly added detail.
                                val new_dtl = transDtlList.get(idxDtl)
                                val strUnitPrice = transManager.priceFormatDouble(compInfo.price_decimal,new_dtl.unit_price)
                                stkPriceTxtView.setText(strUnitPrice)
                            }

                        }else{
                            // A non-positive or unreadable entry deletes an existing line but
                            // leaves the text; without a line, the box is emptied.
                            if (isAdd){
                                (view.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                                (view.context as AddToCartActivity).updateCartBadge()

                                // Clears ownership so later edits add rather than update.
                                isAdd = false
                                // Tells the user the line was removed, since the box may still
                                // show the rejected text.
                                Toast.makeText(view.context, " 1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                            }else{
                                // Wipes a rejected entry from a row that was never in the cart.
                                qtyEditTxt.setText("")
                            }


                        }
                    }else{
                        // An emptied box counts as removal, the same as zero.
                        if (isAdd){
                            (view.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                            (view.context as AddToCartActivity).updateCartBadge()

                            // Resets ownership after the delete.
                            isAdd = false
                            Toast.makeText(view.context,
                                " 1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                        }else{
                            // Nothing to delete, so only the box is reset.
                            qtyEditTxt.setText("")
                        }
                    }

                }
            }
        })

        // All three callbacks are empty, so typing is handled only on focus loss or Enter.
        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {


            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Lets Enter commit the quantity without leaving the box by tapping elsewhere.
        qtyEditTxt.setOnKeyListener(object : View.OnKeyListener{
            override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key release is handled, so one press of Enter runs the commit once
                // rather than for both the down and up events.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    val strQtyEditTxt = qtyEditTxt.text.toString()
                    if (strQtyEditTxt.length > 0){
                        val doubleValue = strQtyEditTxt.toDoubleOrNull()
                        if (doubleValue != null && doubleValue > 0){
                            // From here the branches repeat the focus-loss logic case for case:
                            // update, add, delete or clear.
                            if (isAdd){
                                val new_dtl = transDtlList.get(idxDtl)
                                val value = transManager.numberFormatDouble(compInfo.stock_decimal,doubleValue)
                                new_dtl.quantity = value.toDouble()

                                qtyEditTxt.setText(value)

                                val after_pricerule_dtl =  (view.context as AddToCartActivity).checkPriceRule(new_dtl)
                                val strUnitPrice = transManager.priceFormatDouble(compInfo.price_decimal,after_pricerule_dtl.unit_price)
                                stkPriceTxtView.setText(strUnitPrice)

                                (view.context as AddToCartActivity).calculateTransHdrAndDtl(after_pricerule_dtl,idxDtl)

                            }else{
                                isAdd = true
                                val newQty = transManager.numberFormatDouble(compInfo.stock_decimal,doubleValue)
                                qtyEditTxt.setText(newQty)

                                if (transDtlList.size == 0) {
                                    idxDtl = 0
                                } else {
                                    idxDtl = transDtlList.size
                                }
                                (view.context as AddToCartActivity).addNewItem(stk,newQty.toDouble())

                                //call update cart_count from here.
                                (view.context as AddToCartActivity).updateCartBadge()

                                val new_dtl = transDtlList.get(idxDtl)
                                val strUnitPrice = transManager.priceFormatDouble(compInfo.price_decimal,new_dtl.unit_price)
                                stkPriceTxtView.setText(strUnitPrice)
                            }

                        }else{
                            if (isAdd){
                                (view.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                                (view.context as AddToCartActivity).updateCartBadge()

                                isAdd = false
                                Toast.makeText(view.context, " 1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                            }else{
                                qtyEditTxt.setText("")
                            }


                        }
                    }else{
                        if (isAdd){
                            (view.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                            (view.context as AddToCartActivity).updateCartBadge()

                            isAdd = false
                            Toast.makeText(view.context, " 1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                        }else{
                            qtyEditTxt.setText("")
                        }
                    }

                    // Clearing focus fires the focus handler, which runs the checks again on the
                    // text just written. An existing line is re-applied at the same quantity, and
                    // a rejected value left after a delete is wiped.
                    qtyEditTxt.clearFocus()
                    (view.context as AddToCartActivity).hideKeyboard(itemView)

                    // Consumes Enter so the EditText does not also act on it.
                    return true
                }
                // Every other key and the Enter key press pass through to normal text entry.
                return false
            }

        })
    }

}
