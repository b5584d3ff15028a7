/*
 * Shows one stock item in the add-to-cart grid and turns taps, typed quantities and the Enter key
 * into cart changes on the hosting AddToCartActivity. The plus button, the minus button, losing
 * focus on the quantity field and Enter all change the quantity in a shared way. The first
 * positive quantity appends a new line through addNewItem, and later changes edit that line at
 * idxDtl. A quantity below one, or an empty or unparseable entry, removes the line through
 * deleteDtlFromCart. The holder reads the new line back from transDtlList, so that list must be
 * the same instance the activity appends to, and compInfo and transManager must be set before any
 * quantity handler runs.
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
 * Holds the views of one grid cell and this cell's cart state; the views are looked up once, while
 * the listeners are attached on each bindView.
 */
class AddToCartGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var stkImgView: ImageView
    var stkDescTxtView: TextView
    var stkCodeTxtView: TextView
    var stkPriceTxtView: TextView
    var stkBalQtyTxtView: TextView
    var stkPriceInfoImgView: ImageView
    var plusBtn: Button
    var qtyEditTxt: EditText
    var minusBtn: Button

    /**
     * The cart detail lines; the handlers index into it with idxDtl right after addNewItem, so the
     * activity must append to this same list object.
     */
    var transDtlList = arrayListOf<TransDtl>()
    /**
     * Supplies stock_decimal for quantity text and price_decimal for price text; as a lateinit it
     * throws if a handler runs before it is assigned.
     */
    lateinit var compInfo: CompanyInfo
    lateinit var transManager: TransManager

    /**
     * Position of this cell's line in transDtlList, valid only while isAdd is true; it is set to
     * the list size just before the append, and bindView does not reset it.
     */
    var idxDtl: Int = 0
    /**
     * True once this cell has put its stock into the cart; it picks whether a new quantity appends
     * a line or edits the line at idxDtl, and it stays as it is across rebinds.
     */
    var isAdd: Boolean = false

    /**
     * Inflates list_stock_grid without attaching it, since RecyclerView attaches item views
     * itself.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.list_stock_grid, parent, false)
    )

    /**
     * Each cast assumes the layout holds a view of that type under the id, and it throws at
     * construction otherwise.
     */
    init {
        stkDescTxtView = itemView.findViewById(R.id.stkDescTxtView) as TextView
        stkCodeTxtView = itemView.findViewById(R.id.stkCodeTxtView) as TextView
        stkPriceTxtView = itemView.findViewById(R.id.stkPriceTxtView) as TextView
        stkBalQtyTxtView= itemView.findViewById(R.id.stkBalQtyTxtView) as TextView
        plusBtn = itemView.findViewById(R.id.plusBtn) as Button
        qtyEditTxt = itemView.findViewById(R.id.qtyEditTxt) as EditText
        minusBtn = itemView.findViewById(R.id.minusBtn) as Button
        stkImgView = itemView.findViewById(R.id.stkImgView) as ImageView
        stkPriceInfoImgView = itemView.findViewById(R.id.stkPriceInfoImgView) as ImageView
    }

    /**
     * Attaches the handlers for stk; each handler casts the view's context to AddToCartActivity,
     * so the grid must be hosted there. Click listeners replace earlier ones on rebind.
     */
    fun bindView(stk: Stock) {
        stkImgView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clearing focus first fires the focus-loss handler below, which commits any typed
                // quantity before the detail view opens.
                if(qtyEditTxt.isFocused){
                    qtyEditTxt.clearFocus()
                    val mainActivity = v.context as AddToCartActivity
                    mainActivity.hideKeyboard(itemView)
                }
                // Passes the current idxDtl and isAdd, after the commit above, so the detail
                // screen knows whether and where this stock is already in the cart.
                val mainActivity = v.context as AddToCartActivity
                mainActivity.viewDetail(stk, idxDtl, isAdd)
            }
        })

        stkDescTxtView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(qtyEditTxt.isFocused){
                    qtyEditTxt.clearFocus()
                    val mainActivity = v.context as AddToCartActivity
                    mainActivity.hideKeyboard(itemView)
                }
                val mainActivity = v.context as AddToCartActivity
                mainActivity.viewDetail(stk, idxDtl, isAdd)
            }
        })

        stkCodeTxtView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(qtyEditTxt.isFocused){
                    qtyEditTxt.clearFocus()
                    val mainActivity = v.context as AddToCartActivity
                    mainActivity.hideKeyboard(itemView)
                }
                val mainActivity = v.context as AddToCartActivity
                mainActivity.viewDetail(stk, idxDtl, isAdd)
            }
        })

        // Price info opens without clearing focus, so a typed quantity stays uncommitted until the
        // field loses focus.
        stkPriceInfoImgView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mainActivity = v.context as AddToCartActivity
                mainActivity.viewPriceInfo(stk)
            }
        })

        // Adds one unit; the first tap creates the cart line with quantity 1, and later taps raise
        // the existing line by 1.
        plusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(qtyEditTxt.isFocused){
                    qtyEditTxt.clearFocus()
                    val mainActivity = v.context as AddToCartActivity
                    mainActivity.hideKeyboard(itemView)
                }
                if (!isAdd) {
                    isAdd = true
                    // With stock_decimal 2 this gives text such as "1.00", which is shown and then
                    // parsed back to a Double for addNewItem.
                    var qty = transManager.numberFormatDouble(compInfo.stock_decimal, 1.toDouble())
                    qtyEditTxt.setText(qty)

                    // the new item is appended at the end of the cart list
                    if (transDtlList.size == 0) {
                        idxDtl = 0
                    } else {
                        idxDtl = transDtlList.size
                    }

                    val mainActivity = v.context as AddToCartActivity
                    // addNewItem must append synchronously, because the next line reads index
                    // idxDtl; with an empty list idxDtl is 0 and the new line is at 0.
                    mainActivity.addNewItem(stk, qty.toDouble())
                    mainActivity.updateCartBadge()
                    var dtlItem = transDtlList.get(idxDtl)

                    var price =
                        transManager.priceFormatDouble(compInfo.price_decimal, dtlItem.unit_price)
                    stkPriceTxtView.text = price
                } else {
                    // Increments the stored quantity rather than the field text, so an uncommitted
                    // typed value is ignored here unless the focus clearing above has already
                    // committed it.
                    var dtlItem = transDtlList.get(idxDtl)
                    dtlItem.quantity = dtlItem.quantity + 1
                    var qty = transManager.numberFormatDouble(compInfo.stock_decimal, dtlItem.quantity)
                    qtyEditTxt.setText(qty)

                    val mainActivity = v.context as AddToCartActivity
                    // The price rule may return a different object, so the local variable is
                    // reassigned and that result is what gets displayed and recalculated.
                    dtlItem = mainActivity.checkPriceRule(dtlItem)

                    var price =
                        transManager.priceFormatDouble(compInfo.price_decimal, dtlItem.unit_price)
                    stkPriceTxtView.text = price
                    // Recomputes the line and the transaction header totals for the changed
                    // quantity at idxDtl.
                    mainActivity.calculateTransHdrAndDtl(dtlItem,idxDtl)
                }
            }
        })


        minusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(qtyEditTxt.isFocused){
                    qtyEditTxt.clearFocus()
                    val mainActivity = v.context as AddToCartActivity
                    mainActivity.hideKeyboard(itemView)
                }
                // Read after clearing focus, so this text is the value the focus handler has just
                // committed and reformatted.
                var txtQty: String = qtyEditTxt.text.toString()

                // Does nothing when the item is not in the cart or the field is empty.
                if (isAdd) {
                    if (txtQty.length > 0) {
                        // Unparseable text counts as 0, which falls to the removal branch.
                        var qty: Double = txtQty.toDoubleOrNull() ?: 0.toDouble()
                        // Checks the field text but decrements the stored quantity; for example
                        // text "3.00" with quantity 3 gives 2, while text "1" or "0.5" removes the
                        // line.
                        if (qty > 1) {
                            var dtlItem = transDtlList.get(idxDtl)
                            dtlItem.quantity = dtlItem.quantity - 1
                            var qty = transManager.numberFormatDouble(compInfo.stock_decimal, dtlItem.quantity)
                            qtyEditTxt.setText(qty)

                            val mainActivity = v.context as AddToCartActivity
                            dtlItem = mainActivity.checkPriceRule(dtlItem)

                            var price =
                                transManager.priceFormatDouble(compInfo.price_decimal, dtlItem.unit_price)
                            stkPriceTxtView.text = price
                            mainActivity.calculateTransHdrAndDtl(dtlItem,idxDtl)
                        } else {

                            // quantity would drop below one, so the item leaves the cart
                            val mainActivity = v.context as AddToCartActivity
                            // Removes the line at idxDtl and clears isAdd, so the next plus tap
                            // appends a fresh line at the new end of the list.
                            mainActivity.deleteDtlFromCart(idxDtl)
                            mainActivity.updateCartBadge()
                            isAdd = false

                            Toast.makeText(
                                v.context,
                                " 1 item has been removed from cart",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        })


        // Commits a typed quantity when the field loses focus, whether from the user, from the
        // clearFocus calls in the click handlers, or from the Enter handler.
        qtyEditTxt.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {

                    var txtQty: String = qtyEditTxt.text.toString()

                    if (txtQty.length > 0) {
                        // Non-numeric text such as "abc" becomes 0 and is treated like zero: the
                        // line is removed if present, otherwise the field is blanked.
                        var qty: Double = txtQty.toDoubleOrNull() ?: 0.toDouble()
                        if (qty > 0) {
                            if (!isAdd) {
                                isAdd = true
                                // Typing "2.5" with stock_decimal 0 shows and adds the formatted
                                // value, so the cart gets what the formatter returns rather than
                                // the raw entry.
                                var qty = transManager.numberFormatDouble(compInfo.stock_decimal, qty)
                                qtyEditTxt.setText(qty)

                                if (transDtlList.size == 0) {
                                    idxDtl = 0
                                } else {
                                    idxDtl = transDtlList.size
                                }
                                val mainActivity = v.context as AddToCartActivity
                                mainActivity.addNewItem(stk, qty.toDouble())
                                mainActivity.updateCartBadge()

                                var dtlItem = transDtlList.get(idxDtl)

                                var price =
                                    transManager.priceFormatDouble(compInfo.price_decimal, dtlItem.unit_price)
                                stkPriceTxtView.text = price
                            } else {
                                // Replaces the quantity instead of adding to it: typing 5 over an
                                // existing line sets the quantity to 5.
                                var dtlItem = transDtlList.get(idxDtl)
                                var qty = transManager.numberFormatDouble(compInfo.stock_decimal, qty)
                                // The stored quantity is parsed from the formatted text, so it
                                // matches what the field shows.
                                dtlItem.quantity = qty.toDouble()
                                qtyEditTxt.setText(qty)

                                val mainActivity = v.context as AddToCartActivity
                                dtlItem = mainActivity.checkPriceRule(dtlItem)

                                var price =
                                    transManager.priceFormatDouble(compInfo.price_decimal, dtlItem.unit_price)
                                stkPriceTxtView.text = price
                                mainActivity.calculateTransHdrAndDtl(dtlItem,idxDtl)
                            }
                        } else {
                            // Zero or a negative value removes an existing line; with nothing in
                            // the cart the field is blanked instead.
                            if (isAdd) {
                                val mainActivity = v.context as AddToCartActivity
                                mainActivity.deleteDtlFromCart(idxDtl)
                                mainActivity.updateCartBadge()
                                isAdd = false

                                Toast.makeText(
                                    v.context,
                                    " 1 item has been removed from cart",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                qtyEditTxt.setText("")
                            }
                        }
                    } else {
                        // An emptied field removes the line if the item was added; otherwise it
                        // just stays empty.
                        if (isAdd) {
                            val mainActivity = v.context as AddToCartActivity
                            mainActivity.deleteDtlFromCart(idxDtl)
                            mainActivity.updateCartBadge()
                            isAdd = false

                            Toast.makeText(
                                v.context,
                                " 1 item has been removed from cart",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            qtyEditTxt.setText("")
                        }
                    }

                }
            }
        })

        // The watcher callbacks are all empty, so changes are acted on only on focus loss or
        // Enter.
        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // Enter repeats the focus-loss logic at once, then hides the keyboard.
        qtyEditTxt.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Acts only on key release, so one Enter press commits once and the key-down
                    // event passes on.
                    if (event.action == KeyEvent.ACTION_UP) {
                        var txtQty: String = qtyEditTxt.text.toString()

                        if (txtQty.length > 0) {
                            var qty: Double = txtQty.toDoubleOrNull() ?: 0.toDouble()
                            if (qty > 0) {
                                if (!isAdd) {
                                    isAdd = true
                                    var qty = transManager.numberFormatDouble(compInfo.stock_decimal, qty)
                                    qtyEditTxt.setText(qty)

                                    if (transDtlList.size == 0) {
                                        idxDtl = 0
                                    } else {
                                        idxDtl = transDtlList.size
                                    }
                                    val mainActivity = v.context as AddToCartActivity
                                    mainActivity.addNewItem(stk, qty.toDouble())
                                    mainActivity.updateCartBadge()

                                    var dtlItem = transDtlList.get(idxDtl)

                                    var price =
                                        transManager.priceFormatDouble(compInfo.price_decimal, dtlItem.unit_price)
                                    stkPriceTxtView.text = price
                                } else {
                                    var dtlItem = transDtlList.get(idxDtl)
                                    var qty = transManager.numberFormatDouble(compInfo.stock_decimal, qty)
                                    dtlItem.quantity = qty.toDouble()
                                    qtyEditTxt.setText(qty)

                                    val mainActivity = v.context as AddToCartActivity
                                    dtlItem = mainActivity.checkPriceRule(dtlItem)

                                    var price =
                                        transManager.priceFormatDouble(compInfo.price_decimal, dtlItem.unit_price)
                                    stkPriceTxtView.text = price
                                    mainActivity.calculateTransHdrAndDtl(dtlItem,idxDtl)
                                }
                            } else {
                                if (isAdd) {
                                    val mainActivity = v.context as AddToCartActivity
                                    mainActivity.deleteDtlFromCart(idxDtl)
                                    mainActivity.updateCartBadge()
                                    isAdd = false

                                    Toast.makeText(
                                        v.context,
                                        " 1 item has been removed from cart",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    qtyEditTxt.setText("")
                                }
                            }
                        } else {
                            if (isAdd) {
                                val mainActivity = v.context as AddToCartActivity
                                mainActivity.deleteDtlFromCart(idxDtl)
                                mainActivity.updateCartBadge()
                                isAdd = false

                                Toast.makeText(
                                    v.context,
                                    " 1 item has been removed from cart",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                qtyEditTxt.setText("")
                            }
                        }
                        // If the field still has focus, clearing it fires the focus-loss handler
                        // on the text that has just been formatted; with the item in the cart that
                        // sets the same quantity again and reruns the price rule and totals.
                        qtyEditTxt.clearFocus()
                        val mainActivity = v.context as AddToCartActivity
                        mainActivity.hideKeyboard(itemView)
                        // Consumes the Enter release so the field does not also process it as a
                        // new line.
                        return true
                    }
                }
                // All other keys, and Enter key-down, go on to the default handling.
                return false
            }
        })
    }
}
