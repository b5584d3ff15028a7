/*
 * Shows one cart line for a stock item and lets the user edit its quantity, unit price, discount
 * pattern, descriptions, remarks and free-of-charge (FOC) quantity and remark, then hands the
 * edited line back to the caller through setResult. onCreate runs initObject, initView, initData,
 * setupView and setupOnClickListener in that order, and each later step reads the managers, views
 * and data the earlier ones set. Every edit is written into the shared `dtl` line, and
 * calculateTransDetail turns it into the subtotal, tax and total shown on screen. Price changes
 * can also come back from PriceInfoActivity through onActivityResult. Per-user settings and
 * customer settings decide which fields are editable or visible and whether a price below the
 * minimum is allowed, and a cancelled, confirmed or paid transaction makes the whole screen
 * read-only.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.github.chrisbanes.photoview.PhotoView
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.PriceRule
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.order.priceinfo.PriceInfoActivity
import com.galletix.rainsales.view.tab.END_PRICE_INFO_REQUEST
import com.squareup.picasso.Picasso

import java.io.Serializable

class CartDetailActivity : AppCompatActivity() {

    /**
     * Set from the intent. Together with trans.is_cancelled and trans.is_confirm it makes the
     * screen read-only, and it makes saveCartDetail close without returning a result.
     */
    private var isTransPaid = false

    private lateinit var myPref: SharedPreferences

    private lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    private lateinit var settingManager: SettingManager

    private lateinit var stkImgView: ImageView
    private lateinit var stkPriceInfoImgView: ImageView
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var plusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var minusBtn: Button
    private lateinit var stkRefPriceTxtView: TextView
    private lateinit var unitPriceEditTxt: EditText
    private lateinit var discountEditTxt: EditText
    private lateinit var subtotalTxtView: TextView
    private lateinit var taxAmtTxtView: TextView
    private lateinit var totalAmtTxtView: TextView
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark2EditTxt: EditText
    private lateinit var focPlusBtn: Button
    private lateinit var focQtyEditTxt: EditText
    private lateinit var focMinusBtn: Button
    private lateinit var focRemark1EditTxt: EditText
    private lateinit var saveOrUpdateBtn: Button
    private lateinit var stkRefPriceLinerLayout: LinearLayout
    private lateinit var stkBasedPriceLinerLayout: LinearLayout
    private lateinit var stkTotalPriceLinerLayout: LinearLayout
    private lateinit var stkFOCQtyLinerLayout: LinearLayout
    private lateinit var stkFOCRemarkLinerLayout: LinearLayout

    /**
     * `dtl` is the working line that every listener writes into. It is reassigned to whatever
     * TransManager.getFinalPrice or calculateSubTotalWithDisc returns, so other code should not
     * keep an older reference to it.
     */
    private lateinit var trans: Trans
    private lateinit var dtl: TransDtl
    private lateinit var stk: Stock
    /**
     * Position of the line in the caller's list. It is only passed through unchanged in the result
     * intent.
     */
    private var idxDtl = 0
    /**
     * True when an existing cart line is being edited. The button then reads "Update", and
     * initData takes the line from the "transDtl" extra instead of building a new one.
     */
    private var isAdd = false
    /**
     * True when the customer setting price_rule is "1". It gates every call to getFinalPrice.
     */
    private var isPriceRule = false
    private lateinit var priceInfoDialog: AlertDialog
    /**
     * Defaults to true when the extra is absent. False means the line was opened from a saved
     * transaction, so its stock is looked up in the database.
     */
    private var isFromAddCart = true
    /**
     * Prefix that is joined directly with stk.img_path to build the image URL for Picasso.
     */
    private var imgPathURL = ""
    /**
     * Supplies stock_decimal and price_decimal, the decimal counts used for every quantity and
     * price that is formatted on this screen.
     */
    private var compInfo = CompanyInfo()
    /**
     * Per-user settings read by checkUserSetting, checkSettingOnly and checkMinPrice. Setting ids
     * 4, 6, 16 and 21 are the ones checked.
     */
    private var userHasSettingList = arrayListOf<UserHasSetting>()
    private var priceRuleList = arrayListOf<PriceRule>()

    /**
     * The order of these calls is required. Views must be bound before initData writes into them,
     * and trans, stk and dtl must be set before setupView and the listeners read them, or the
     * lateinit fields throw. The TextWatchers are added last, so the initial setText calls do not
     * trigger recalculation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_detail)
        title = "Detail"
        initObject()
        initView()
        initData()
        setupView()
        setupOnClickListener()

    }

    /**
     * Handles the result of PriceInfoActivity. Type 0 sends the price through changePrice, which
     * checks permission and the minimum price. Any other type sets the price, quantity and
     * discount together through changePriceTagInfo, which does neither check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when(requestCode) {
            END_PRICE_INFO_REQUEST -> {
                when(resultCode) {
                    Activity.RESULT_OK -> {
                        // Same read-only condition as setupView. The price screen can still be
                        // opened while read-only, so its result is refused here instead.
                        if(trans.is_cancelled != 1 && trans.is_confirm != 1 && !isTransPaid) {
                            val type = data!!.getIntExtra("type", 0)
                            val price = data.getDoubleExtra("price", 0.0)
                            if (type == 0) {
                                changePrice(price)
                            }
                            else {
                                val qty = data.getDoubleExtra("qty", 0.0)
                                // A missing "disc" extra becomes an empty pattern, which clears
                                // the discount.
                                val disc = data.getStringExtra("disc") ?: ""
                                changePriceTagInfo(price, qty, disc)
                            }
                        }
                        else {
                            Toast.makeText(this, "Cannot edit price when transaction is cancelled, confirmed or payment made!", Toast.LENGTH_SHORT).show()
                            return
                        }

                    }
                    Activity.RESULT_CANCELED -> {

                    }
                }
            }
        }
    }

    /**
     * Must run before initData, which uses dbManager, settingManager and transManager.
     */
    private fun initObject() {
        transManager = TransManager.getInstance(this)
        dbManager = DatabaseManager.getInstance(this)
        settingManager = SettingManager.getInstance(this)
        // The preferences named "MyPref" hold the display flags read by checkViewBasedOnSetting.
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * Binds every view used later. It must run before initData, which fills these views.
     */
    private fun initView() {
        stkImgView = findViewById(R.id.stkImgView)
        stkPriceInfoImgView = findViewById(R.id.stkPriceInfoImgView)
        stkDescEditTxt = findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt = findViewById(R.id.stkDesc2EditTxt)
        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkBalQtyTxtView = findViewById(R.id.stkBalQtyTxtView)
        plusBtn = findViewById(R.id.plusBtn)
        qtyEditTxt = findViewById(R.id.qtyEditTxt)
        minusBtn = findViewById(R.id.minusBtn)
        stkRefPriceTxtView = findViewById(R.id.stkRefPriceTxtView)
        unitPriceEditTxt = findViewById(R.id.unitPriceEditTxt)
        discountEditTxt = findViewById(R.id.discountEditTxt)
        subtotalTxtView = findViewById(R.id.subtotalTxtView)
        taxAmtTxtView = findViewById(R.id.taxAmtTxtView)
        totalAmtTxtView = findViewById(R.id.totalAmtTxtView)
        remark1EditTxt = findViewById(R.id.remark1EditTxt)
        remark2EditTxt = findViewById(R.id.remark2EditTxt)
        focPlusBtn = findViewById(R.id.focPlusBtn)
        focQtyEditTxt = findViewById(R.id.focQtyEditTxt)
        focMinusBtn = findViewById(R.id.focMinusBtn)
        focRemark1EditTxt = findViewById(R.id.focRemark1EditTxt)
        saveOrUpdateBtn = findViewById(R.id.saveOrUpdateBtn)
        stkRefPriceLinerLayout = findViewById(R.id.stkRefPriceLinerLayout)
        stkBasedPriceLinerLayout = findViewById(R.id.stkBasedPriceLinerLayout)
        stkTotalPriceLinerLayout = findViewById(R.id.stkTotalPriceLinerLayout)
        stkFOCQtyLinerLayout = findViewById(R.id.stkFOCQtyLinerLayout)
        stkFOCRemarkLinerLayout = findViewById(R.id.stkFOCRemarkLinerLayout)
    }

    /**
     * Reads the intent extras and settings, then picks the source of the line. If the line comes
     * from add-cart and is not an edit, it builds a new TransDtl from the passed Stock. Otherwise
     * it uses the passed TransDtl, with the stock taken from the database or from the intent.
     */
    private fun initData() {
        trans = intent.extras!!.get("trans") as Trans
        isFromAddCart = intent.getBooleanExtra("isFromAddCart", true)
        isAdd = intent.getBooleanExtra("isAdd", false)
        idxDtl = intent.getIntExtra("idxDtl", 0)
        imgPathURL = intent.getStringExtra("imgPathURL")
        compInfo = intent.getSerializableExtra("compInfo") as CompanyInfo
        isTransPaid = intent.getBooleanExtra("isTransPaid", false)
        userHasSettingList = dbManager.getUserHasSetting()
        // Customer-level price rule switch. It is combined with a non-empty priceRuleList before
        // any rule is applied.
        isPriceRule = settingManager.checkCustSetting(Settings.price_rule.sID, "1")
        priceRuleList = settingManager.getPriceRule()

        // New item from the add-cart flow. Every field of the line is filled in from the stock,
        // with defaults for the rest.
        if(isFromAddCart && !isAdd) {
            stk = intent.extras!!.get("stock") as Stock
            dtl = TransDtl()
            dtl.trans_id = trans.id
            dtl.stock_code = stk.stock_code
            dtl.description = stk.description
            dtl.description2 = stk.description2
            dtl.description3 = stk.description3
            dtl.uom = stk.uom
            dtl.rate = stk.rate
            // A new line starts at the stock's ref_price and quantity 1. For example, a ref_price
            // of 12.50 gives a sub_total of 12.50 and a tax_inc_amt of 12.50 until
            // calculateTransDetail runs.
            dtl.unit_price = stk.ref_price
            dtl.quantity = 1.0
            dtl.disc_pattern = ""
            dtl.disc_amt = 0.0
            dtl.disc_total_amt = 0.0
            dtl.sub_total = dtl.unit_price * dtl.quantity
            dtl.tax_amt = 0.0
            dtl.tax_inc_amt = dtl.sub_total + dtl.tax_amt
            dtl.tax_code = ""
            dtl.tax_rate = ""
            dtl.is_tax_inclusive = 0
            dtl.project = ""
            dtl.location = ""
            dtl.seq = 0
            dtl.delivery_date = ""
            dtl.printable = 0
            dtl.barcode = stk.barcode
            dtl.stock_group = stk.stock_group
            dtl.stock_category = stk.stock_category
            dtl.type = 1
            dtl.img_path = stk.img_path
            dtl.remark_dtl1 = stk.remark1
            dtl.remark_dtl2 = stk.remark2

            // Price rules can replace the starting price or discount before the first calculation.
            // `dtl` becomes the object that getFinalPrice returns.
            if(isPriceRule && priceRuleList.size > 0) {
                dtl = transManager.getFinalPrice(trans, dtl, priceRuleList)
            }

            // Recomputes the subtotal with discount and the tax, so the fields below show the
            // values after any price rules were applied.
            calculateTransDetail()

            stkDescEditTxt.setText(dtl.description)
            stkDesc2EditTxt.setText(dtl.description2)
            stkCodeTxtView.setText(dtl.stock_code)
            stkBalQtyTxtView.setText(dtl.uom)
            qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, dtl.quantity))
            stkRefPriceTxtView.setText(transManager.priceFormatDouble(compInfo.price_decimal, stk.ref_price))
            unitPriceEditTxt.setText(transManager.priceFormatDouble(compInfo.price_decimal, dtl.unit_price))
            discountEditTxt.setText(dtl.disc_pattern)
            // Totals always show two decimals, whatever compInfo.price_decimal is.
            subtotalTxtView.setText(String.format("%.2f", dtl.sub_total))
            taxAmtTxtView.setText(String.format("%.2f", dtl.tax_amt))
            totalAmtTxtView.setText(String.format("%.2f", dtl.tax_inc_amt))
            remark1EditTxt.setText(dtl.remark_dtl1)
            remark2EditTxt.setText(dtl.remark_dtl2)

        }
        else {
            // Existing line. Its stored sub_total, tax_amt and tax_inc_amt are shown as they are,
            // with no recalculation at this point.
            dtl = intent.extras!!.get("transDtl") as TransDtl
            if(!isFromAddCart) {
                // When the line was opened from a saved transaction, the stock is looked up by
                // stock code and uom, so stk matches the line's unit.
                stk = dbManager.getStockInfo(dtl.stock_code, dtl.uom)
            }
            else {
                stk = intent.extras!!.get("stock") as Stock
            }
            stkDescEditTxt.setText(dtl.description)
            stkDesc2EditTxt.setText(dtl.description2)
            stkCodeTxtView.setText(dtl.stock_code)
            stkBalQtyTxtView.setText(dtl.uom)
            qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, dtl.quantity))
            stkRefPriceTxtView.setText(transManager.numberFormatDouble(compInfo.price_decimal, stk.ref_price))
            unitPriceEditTxt.setText(transManager.numberFormatDouble(compInfo.price_decimal, dtl.unit_price))
            discountEditTxt.setText(dtl.disc_pattern)
            subtotalTxtView.setText(String.format("%.2f", dtl.sub_total))
            taxAmtTxtView.setText(String.format("%.2f", dtl.tax_amt))
            totalAmtTxtView.setText(String.format("%.2f", dtl.tax_inc_amt))
            remark1EditTxt.setText(dtl.remark_dtl1)
            remark2EditTxt.setText(dtl.remark_dtl2)
        }

    }

    /**
     * Applies the setting-driven layout first, then locks every input when the transaction is
     * cancelled, confirmed or paid. The price-info image stays clickable, but onActivityResult
     * refuses its result.
     */
    private fun setupView() {
        checkViewBasedOnSetting()
        if(trans.is_cancelled == 1 || trans.is_confirm == 1 || isTransPaid) {
            title = "Detail (View Only)"
            stkDescEditTxt.isEnabled = false
            stkDesc2EditTxt.isEnabled = false
            plusBtn.isEnabled = false
            qtyEditTxt.isEnabled = false
            minusBtn.isEnabled = false
            unitPriceEditTxt.isEnabled = false
            discountEditTxt.isEnabled = false
            remark1EditTxt.isEnabled = false
            remark2EditTxt.isEnabled = false

            focPlusBtn.isEnabled = false
            focQtyEditTxt.isEnabled = false
            focMinusBtn.isEnabled = false
            focRemark1EditTxt.isEnabled = false

            plusBtn.setTextColor(Color.LTGRAY)
            minusBtn.setTextColor(Color.LTGRAY)
            focPlusBtn.setTextColor(Color.LTGRAY)
            focMinusBtn.setTextColor(Color.LTGRAY)

            // Hints are blanked so that empty disabled fields appear empty rather than showing
            // prompts.
            stkDescEditTxt.hint = ""
            stkDesc2EditTxt.hint = ""
            discountEditTxt.hint = ""
            remark1EditTxt.hint = ""
            remark2EditTxt.hint = ""
            focQtyEditTxt.hint = ""
            focRemark1EditTxt.hint = ""
        }

        // An edit of an existing line is labelled "Update". A new item is labelled "Add To Cart".
        if(isAdd) {
            saveOrUpdateBtn.text = "Update"
        }
        else {
            saveOrUpdateBtn.text = "Add To Cart"
        }
    }

    /**
     * Wires every control to `dtl`. Each path that changes the quantity, price or discount ends in
     * calculateTransDetail, either directly or through a TextWatcher, so the totals always reflect
     * `dtl`.
     */
    private fun setupOnClickListener() {

        plusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Focus is dropped and the keyboard hidden, so the button works on the text
                // already typed.
                if(qtyEditTxt.isFocused) {
                    qtyEditTxt.clearFocus()
                    this@CartDetailActivity.hideKeyboard(qtyEditTxt)
                }
                val qty = qtyEditTxt.text.toString()
                if(qty.isNotEmpty()) {
                    val numberQty = qty.toDoubleOrNull()
                    if(numberQty != null) {
                        // The new quantity is formatted to stock_decimal and parsed back, so
                        // dtl.quantity holds the same rounded value as the field. For example, "2"
                        // becomes 3.
                        dtl.quantity = transManager.numberFormatDouble(compInfo.stock_decimal, numberQty + 1).toDouble()
                        // This setText also fires the quantity TextWatcher, which runs
                        // checkPriceRule and calculateTransDetail again, so both run twice on each
                        // press.
                        qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, numberQty + 1))

                        checkPriceRule()
                        calculateTransDetail()
                    }
                    else {
                        // Text that does not parse as a number resets the quantity to 1 rather
                        // than adding to it.
                        dtl.quantity = 1.0
                        qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, dtl.quantity))

                        checkPriceRule()
                        calculateTransDetail()
                    }
                }
                else {
                    // An empty field also starts the quantity at 1.
                    dtl.quantity = 1.0
                    qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, dtl.quantity))

                    checkPriceRule()
                    calculateTransDetail()
                }
            }
        })

        // Updates the quantity on every keystroke. Empty or non-numeric text sets dtl.quantity to
        // 0, so the totals follow. The price rule is rechecked only when the text parses as a
        // number.
        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (qtyEditTxt.text.isNotEmpty()) {
                    val qty = qtyEditTxt.text.toString().toDoubleOrNull()
                    if (qty != null) {
                        dtl.quantity = transManager.numberFormatDouble(compInfo.stock_decimal, qty).toDouble()
                        checkPriceRule()
                    }
                    else {
                        dtl.quantity = 0.0
                    }
                }
                else {
                    dtl.quantity = 0.0
                }
                calculateTransDetail()
            }
        })

        // On Enter key-up, normalises the quantity, hides the keyboard and consumes the event.
        // Other keys, and the key-down of Enter, return false and pass through.
        qtyEditTxt.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(p0: View?, keyCode: Int, keyEvent: KeyEvent): Boolean {
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(keyEvent.action == KeyEvent.ACTION_UP) {
                        val qty = qtyEditTxt.text.toString()
                        if(qty.isNotEmpty()) {
                            val numberQty = qty.toDoubleOrNull()
                            // A quantity of zero or below is treated like empty input: the field
                            // is cleared and dtl.quantity becomes 0.
                            if(numberQty != null && numberQty > 0) {
                                dtl.quantity = transManager.numberFormatDouble(compInfo.stock_decimal, numberQty).toDouble()
                                qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, numberQty))
                                checkPriceRule()
                            }
                            else {
                                dtl.quantity = 0.0
                                qtyEditTxt.setText("")
                            }
                        }
                        else {
                            dtl.quantity = 0.0
                            qtyEditTxt.setText("")
                        }

                        calculateTransDetail()

                        qtyEditTxt.clearFocus()
                        this@CartDetailActivity.hideKeyboard(qtyEditTxt)
                        return true
                    }
                }

                return false
            }

        })

        // Does nothing when the field is empty. A quantity above 1 is decreased by 1, for example
        // 1.5 becomes 0.5. A quantity of 1 or less, or unparseable text, clears both the quantity
        // and the discount.
        minusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if(qtyEditTxt.isFocused) {
                    qtyEditTxt.clearFocus()
                    this@CartDetailActivity.hideKeyboard(qtyEditTxt)
                }
                val qty = qtyEditTxt.text.toString()
                if (qty.isNotEmpty()) {

                    val numberQty = qty.toDoubleOrNull()
                    if(numberQty != null && numberQty > 1) {
                        val minusOneQty = numberQty - 1.0
                        dtl.quantity = transManager.numberFormatDouble(compInfo.stock_decimal, minusOneQty).toDouble()
                        qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, minusOneQty))
                        checkPriceRule()
                    }
                    else {
                        dtl.quantity = 0.0
                        qtyEditTxt.setText("")
                        // Setting the discount text fires its TextWatcher, which stores the
                        // normalised empty pattern in dtl.disc_pattern.
                        discountEditTxt.setText("")
                    }

                    calculateTransDetail()
                }
            }
        })

        // The unit price follows each keystroke, rounded to price_decimal, and empty or invalid
        // text becomes 0. The minimum price is not checked here. It is checked only on save, on
        // the menu action and in changePrice.
        unitPriceEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (unitPriceEditTxt.text.isNotEmpty()) {
                    val price = unitPriceEditTxt.text.toString().toDoubleOrNull()
                    if(price != null) {
                        dtl.unit_price = transManager.numberFormatDouble(compInfo.price_decimal, price).toDouble()
                    }
                    else {
                        dtl.unit_price = 0.0
                    }
                }
                else {
                    dtl.unit_price = 0.0
                }
                calculateTransDetail()
            }
        })

        // Enter only dismisses the keyboard, because the TextWatcher has already applied the
        // price.
        unitPriceEditTxt.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(p0: View?, keyCode: Int, keyEvent: KeyEvent): Boolean {
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(keyEvent.action == KeyEvent.ACTION_UP) {
                        unitPriceEditTxt.clearFocus()
                        this@CartDetailActivity.hideKeyboard(unitPriceEditTxt)
                        return true
                    }
                }

                return false
            }

        })

        discountEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // "10%+5" is split into its percent and amount parts for discountChecking
                val parts = s.toString().split("+")
                // Percent parts lose their "%" and amount parts are kept, and discountChecking
                // then puts the percents first. For example, "5+10%+x" gives a percent part of
                // "10" and an amount part of "5+x", which is stored as "10%+5". The field text
                // itself is not rewritten, so it can differ from dtl.disc_pattern. This also fires
                // on programmatic setText.
                dtl.disc_pattern = discountChecking(parts.filter { it.endsWith("%") }.joinToString("+") { it.dropLast(1) }, parts.filterNot { it.endsWith("%") }.joinToString("+"))
                calculateTransDetail()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        discountEditTxt.setOnKeyListener { _, keyCode, keyEvent ->
            // Enter checks the discounted unit price against the minimum (mode 3 undoes the discount)
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
                discountEditTxt.clearFocus()
                hideKeyboard(discountEditTxt)
                // sub_total / quantity is the per-unit price after discount. For example, a
                // sub_total of 90 at quantity 10 checks 9.0 against min_sales_price. The return
                // value is ignored, because mode 3 undoes the discount inside the dialog itself.
                checkMinPrice(dtl.sub_total / dtl.quantity, stk.min_sales_price, 3)
            }
            // Consumes both the down and up events of Enter, so the key does not insert a newline.
            // All other keys pass through.
            keyCode == KeyEvent.KEYCODE_ENTER
        }

        // The placeholder is shown first, and Picasso replaces it only when the stock has an image
        // path.
        val imgPath = "$imgPathURL${stk.img_path}"
        stkImgView.setImageResource(R.drawable.stock_dummy)
        if(stk.img_path.isNotEmpty()) {
            Picasso.get().load(imgPath).into(stkImgView)
        }

        // A tap shows the same image in a zoomable PhotoView dialog, or the placeholder when there
        // is no path.
        stkImgView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val builder = AlertDialog.Builder(this@CartDetailActivity)
                val view = layoutInflater.inflate(R.layout.dialog_preview_image, null)
                val previewImgView = view.findViewById<PhotoView>(R.id.imageView)
                if(stk.img_path.isNotEmpty()) {
                    Picasso.get().load(imgPath).into(previewImgView)
                }
                else {
                    previewImgView.setImageResource(R.drawable.stock_dummy)
                }

                builder.setView(view)
                builder.create().show()
            }
        })

        // Opens the price information screen. Its choice comes back in onActivityResult.
        stkPriceInfoImgView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                viewPriceInfo(stk)
            }
        })

        // The description and remark watchers copy the text straight into `dtl` without
        // recalculating, because these fields do not affect the totals.
        stkDescEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dtl.description = stkDescEditTxt.text.toString()
            }
        })

        stkDesc2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dtl.description2 = stkDesc2EditTxt.text.toString()
            }
        })

        remark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dtl.remark_dtl1 = remark1EditTxt.text.toString()
            }
        })

        remark2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dtl.remark_dtl2 = remark2EditTxt.text.toString()
            }
        })

        // The FOC quantity lives only in its field, not in `dtl`, and is read when saving. An
        // empty field becomes "1", a number is increased by 1, and unparseable text is cleared.
        focPlusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if(focQtyEditTxt.isFocused) {
                    focQtyEditTxt.clearFocus()
                    this@CartDetailActivity.hideKeyboard(focQtyEditTxt)
                }
                val qty = focQtyEditTxt.text.toString()
                if (qty.isNotEmpty()) {
                    val numberQty = qty.toDoubleOrNull()
                    if(numberQty != null) {
                        focQtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, numberQty + 1))
                    }
                    else {
                        focQtyEditTxt.setText("")
                    }
                }
                else {
                    focQtyEditTxt.setText("1")
                }
            }
        })

        // On Enter, normalises a numeric FOC quantity to stock_decimal and clears anything else.
        // Zero and negative values are left here and dropped only in saveCartDetail.
        focQtyEditTxt.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(p0: View?, keyCode: Int, keyEvent: KeyEvent): Boolean {
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(keyEvent.action == KeyEvent.ACTION_UP) {
                        val qty = focQtyEditTxt.text.toString()
                        if(qty.isNotEmpty()) {
                            val numberQty = qty.toDoubleOrNull()
                            if(numberQty != null) {
                                focQtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, numberQty))
                            }
                            else {
                                focQtyEditTxt.setText("")
                            }
                        }
                        else {
                            focQtyEditTxt.setText("")
                        }

                        focQtyEditTxt.clearFocus()
                        this@CartDetailActivity.hideKeyboard(focQtyEditTxt)
                        return true
                    }
                }

                return false
            }
        })

        // Mirrors the quantity minus button for the FOC field. A value above 1 is decreased by 1,
        // and anything else clears the field. `dtl` is not touched.
        focMinusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if(focQtyEditTxt.isFocused) {
                    focQtyEditTxt.clearFocus()
                    this@CartDetailActivity.hideKeyboard(focQtyEditTxt)
                }
                if (focQtyEditTxt.text.isNotEmpty()) {
                    if (focQtyEditTxt.text.toString().isNotEmpty()) {
                        val numberQty = focQtyEditTxt.text.toString().toDoubleOrNull()
                        if(numberQty != null && numberQty > 1) {
                            val minusOneQty = numberQty - 1.0
                            focQtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, minusOneQty))
                        }
                        else {
                            focQtyEditTxt.setText("")
                        }
                    }
                }
            }
        })

        // A false result stops the save. Under the reminder setting, the dialog's Ok button calls
        // saveCartDetail itself.
        saveOrUpdateBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if(!checkMinPrice(dtl.unit_price, stk.min_sales_price, 1)) {
                    return
                }
                saveCartDetail()
            }

        })
    }


    /**
     * When read-only, the screen closes without setResult, so the caller receives Android's
     * default RESULT_CANCELED. Otherwise the line, its index, the stock and the FOC fields go back
     * with RESULT_OK.
     */
    private fun saveCartDetail() {
        if(trans.is_cancelled == 1 || trans.is_confirm == 1 || isTransPaid) {
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            return
        }
        // The add-cart branch also returns isAdd, so the caller can tell a new item from an edited
        // one. The other branch omits it.
        if(isFromAddCart) {
            val intent = Intent()
            intent.putExtra("isAdd", isAdd)
            intent.putExtra("transDtl", dtl as Serializable)
            intent.putExtra("idxDtl", idxDtl)
            intent.putExtra("stock", stk as Serializable)
            // Only a positive number is kept, formatted to stock_decimal. Zero, negative or
            // invalid input sends an empty string.
            val focQty = focQtyEditTxt.text.toString().toDoubleOrNull()
            if(focQty != null && focQty > 0) {
                focQtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, focQty))
            }
            else {
                focQtyEditTxt.setText("")
            }
            // The FOC quantity is returned as text, not as a number, and an empty string means no
            // FOC.
            intent.putExtra("focQty", focQtyEditTxt.text.toString())
            intent.putExtra("focRemark", focRemark1EditTxt.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
        else {
            val intent = Intent()
            intent.putExtra("transDtl", dtl as Serializable)
            intent.putExtra("idxDtl", idxDtl)
            intent.putExtra("stock", stk as Serializable)
            val focQty = focQtyEditTxt.text.toString().toDoubleOrNull()
            if(focQty != null && focQty > 0) {
                focQtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, focQty))
            }
            else {
                focQtyEditTxt.setText("")
            }
            intent.putExtra("focQty", focQtyEditTxt.text.toString())
            intent.putExtra("focRemark", focRemark1EditTxt.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    /**
     * SINGLE_TOP avoids stacking a second copy of the price screen. The request code is the one
     * matched in onActivityResult.
     */
    private fun viewPriceInfo(stk: Stock) {
        val priceInfoIntent = Intent(this, PriceInfoActivity::class.java)
        priceInfoIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        priceInfoIntent.putExtra("trans", trans as Serializable)
        priceInfoIntent.putExtra("stock", stk as Serializable)
        priceInfoIntent.putExtra("compInfo", compInfo as Serializable)
        startActivityForResult(priceInfoIntent, END_PRICE_INFO_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    /**
     * Applies a price, quantity and discount chosen on the price screen without checking
     * permission or the minimum price. Each setText fires its watcher. The quantity watcher may
     * rerun the price rule, and the discount watcher normalises disc, so the final
     * dtl.disc_pattern is the checked form of disc.
     */
    private fun changePriceTagInfo(price: Double, qty: Double, disc: String) {
        val formattedPrice = transManager.priceFormatDouble(compInfo.price_decimal, price)
        dtl.unit_price = formattedPrice.toDouble()
        unitPriceEditTxt.setText(formattedPrice)

        // The quantity is formatted with priceFormatDouble but at stock_decimal, so the quantity
        // keeps the number of decimals set for stock.
        val formattedQty = transManager.priceFormatDouble(compInfo.stock_decimal, qty)
        dtl.quantity = formattedQty.toDouble()
        qtyEditTxt.setText(formattedQty)

        dtl.disc_pattern = disc
        discountEditTxt.setText(dtl.disc_pattern)

        calculateTransDetail()
    }

    fun dismissPriceInfo() {
        priceInfoDialog.dismiss()
    }

    /**
     * User setting 6 must be "T" for the price to change. When the minimum-price reminder blocks
     * it, the dialog's Ok button applies the price through mode 2 instead.
     */
    fun changePrice(price: Double) {
        if(checkSettingOnly(6, "T")) {
            if(!checkMinPrice(price, stk.min_sales_price, 2)) {
                return
            }
            val formattedPrice = transManager.priceFormatDouble(compInfo.price_decimal, price)
            dtl.unit_price = formattedPrice.toDouble()
            unitPriceEditTxt.setText(formattedPrice)
            calculateTransDetail()
        }
        else {
            Toast.makeText(this,
                "You're not allow to edit price !",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Closes the soft keyboard attached to the given view's window.
     */
    private fun hideKeyboard(view: View) {
        val imm = getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Rebuilds a discount pattern from "+"-separated percent and amount values. Only positive
     * numbers are kept, as typed, percents first and each with "%". For example, a percent part of
     * "10+0+5" with an amount part of "3" gives "10%+5%+3". Empty or all-invalid input returns "".
     */
    private fun discountChecking(discPercent: String, discAmt: String): String {
        var disc = ""
        if(discPercent.isNotEmpty()) {
            val arr = discPercent.split("+")
            var num = 0
            for(item in arr) {
                if(item.isNotEmpty()) {
                    val number = item.toDoubleOrNull()
                    if(number != null && number > 0) {
                        disc = if(num != 0) {
                            (disc + "+" + item) + "%"
                        } else {
                            (disc + item) + "%"
                        }
                        num++
                    }
                }
            }
        }

        if(discAmt.isNotEmpty()) {
            val arr = discAmt.split("+")
            var num = 0
            for(item in arr) {
                if(item.isNotEmpty()) {
                    val number = item.toDoubleOrNull()
                    if(number != null && number > 0) {
                        disc = if(num != 0) {
                            "$disc+$item"
                        } else {
                            // The first amount needs a "+" only when percent values were already
                            // written.
                            if (disc.isNotEmpty()) "$disc+$item" else disc + item
                        }
                        num++
                    }
                }
            }
        }

        return disc
    }

    /**
     * Applies the display preferences, then the per-user restrictions, then the customer settings.
     * checkSetting runs last, so its balance-quantity text replaces the uom text set by setting
     * 21.
     */
    private fun checkViewBasedOnSetting() {
        val isBoldItemDescSetting = myPref.getBoolean("boldItemCodeSetting", false)
        val isShowRemark1Setting = myPref.getBoolean("showItemRmk1Setting", true)
        val isShowRemark2Setting = myPref.getBoolean("showItemRmk2Setting", true)

        if(isBoldItemDescSetting) {
            stkCodeTxtView.setTypeface(null, Typeface.BOLD)
        }
        else {
            stkCodeTxtView.setTypeface(null, Typeface.NORMAL)
        }

        // The TextWatchers are not yet registered, so clearing these fields leaves dtl.remark_dtl1
        // and dtl.remark_dtl2 unchanged.
        if(!isShowRemark1Setting) {
            remark1EditTxt.setText("")
        }

        if(!isShowRemark2Setting) {
            remark2EditTxt.setText("")
        }

        // A value of "F" disables the discount field for setting 4, disables the unit price field
        // for setting 6, and shows only the uom in the balance view for setting 21.
        checkUserSetting(4, "F")
        checkUserSetting(6, "F")
        checkUserSetting(21, "F")
        checkSetting()
    }

    /**
     * Applies only the first entry that matches the id and value, then returns true. It returns
     * false when no entry matches. The callers here ignore the result.
     */
    private fun checkUserSetting(sID: Int, status: String): Boolean {
        for(setting in userHasSettingList) {
            if(setting.setting_id == sID && setting.value == status) {
                when(sID) {
                    4 -> {
                        discountEditTxt.isEnabled = false
                        discountEditTxt.background = ContextCompat.getDrawable(this, R.drawable.edittextdisable_rounded_border)
                    }
                    6 -> {
                        unitPriceEditTxt.isEnabled = false
                    }
                    21 -> {
                        stkBalQtyTxtView.text = stk.uom
                        stkBalQtyTxtView.setTextColor(Color.BLACK)
                    }
                }
                return true
            }
        }

        return false
    }

    /**
     * True when any user setting has this id and value. It has no side effects.
     */
    private fun checkSettingOnly(sID: Int, status: String): Boolean {
        for(setting in userHasSettingList) {
            if(setting.setting_id == sID && setting.value == status) {
                return true
            }
        }

        return false
    }

    /**
     * Decides from user setting 16 whether a price below stk.min_sales_price may be used. "1"
     * allows it. "2" shows a reminder and returns false, so the action resumes only through Ok.
     * "3" blocks it. A minimum of 0 or less, or no setting 16 at all, returns true. For example, a
     * minimum of 10 and a price of 9.5 under "2" in mode 1 shows the reminder, and Ok saves.
     */
    private fun checkMinPrice(unitPrice: Double, minPrice: Double, mode: Int): Boolean {
        for(setting in userHasSettingList) {
            if (setting.setting_id == 16 && setting.value == "1") {
                // Setting 16 is "1": stop looking and fall through to return true.
                break
            }
            else if(setting.setting_id == 16 && setting.value == "2") {
                if(minPrice > unitPrice && minPrice > 0) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Reminder")
                    builder.setMessage("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")
                        .setCancelable(false)
                        .setPositiveButton("Ok", DialogInterface.OnClickListener { di, i ->
                            when(mode) {
                                1 -> {
                                    saveCartDetail()
                                }
                                // The price change is applied only here, after the user accepts
                                // the reminder.
                                2 -> {
                                    val formattedPrice = transManager.priceFormatDouble(compInfo.price_decimal, unitPrice)
                                    dtl.unit_price = formattedPrice.toDouble()
                                    unitPriceEditTxt.setText(formattedPrice)
                                    calculateTransDetail()
                                }
                            }
                        })
                        .setNegativeButton("Cancel", DialogInterface.OnClickListener { di, i ->
                            if(mode == 3) {
                                dtl.disc_pattern = ""
                                discountEditTxt.setText(dtl.disc_pattern)
                                calculateTransDetail()
                            }
                            di.cancel()
                        })
                    builder.create().show()

                    return false
                }
            }
            else if(setting.setting_id == 16 && setting.value == "3") {
                if(minPrice > unitPrice && minPrice > 0) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Warning")
                    builder.setMessage("System does not allow the Unit Price to be lower than Minimum Price!")
                        .setCancelable(false)
                        .setPositiveButton("Ok", DialogInterface.OnClickListener { di, i ->
                            if(mode == 3) {
                                dtl.disc_pattern = ""
                                discountEditTxt.setText(dtl.disc_pattern)
                                calculateTransDetail()
                            }
                        })
                    builder.create().show()

                    return false
                }
            }
        }

        return true
    }

    /**
     * Reapplies getFinalPrice only when the first rule in the list is named "Price Tag" with seq
     * 1. The resulting price and discount are then written back into their fields.
     */
    private fun checkPriceRule() {
        if(isPriceRule && priceRuleList.size > 0) {
            for(rule in priceRuleList) {
                if(rule.name == "Price Tag" && rule.seq == 1) {
                    dtl = transManager.getFinalPrice(trans, dtl, priceRuleList)
                    val formattedPrice = transManager.priceFormatDouble(compInfo.price_decimal, dtl.unit_price)
                    // This setText fires the unit price watcher, which rounds unit_price and
                    // recalculates the totals.
                    unitPriceEditTxt.setText(formattedPrice)
                    val price = formattedPrice.toDoubleOrNull()
                    if(price != null) {
                        dtl.unit_price = price
                    }

                    // This fires the discount watcher, which normalises dtl.disc_pattern and
                    // recalculates the totals again.
                    discountEditTxt.setText(dtl.disc_pattern)
                }
                // Only the first price rule is checked
                break
            }
        }
    }

    /**
     * Hides the FOC rows and price rows, then shows them again only when the matching customer
     * setting allows it.
     */
    private fun checkSetting() {
        stkFOCQtyLinerLayout.visibility = View.GONE
        stkFOCRemarkLinerLayout.visibility = View.GONE
        stkRefPriceLinerLayout.visibility = View.GONE
        stkBasedPriceLinerLayout.visibility = View.GONE
        stkTotalPriceLinerLayout.visibility = View.GONE

        // The price rows are shown only when price_hide is "0".
        if(settingManager.checkCustSetting(Settings.price_hide.sID, "0")) {
            stkRefPriceLinerLayout.visibility = View.VISIBLE
            stkBasedPriceLinerLayout.visibility = View.VISIBLE
            stkTotalPriceLinerLayout.visibility = View.VISIBLE
        }

        if(settingManager.checkCustSetting(Settings.show_balance_qty.sID, "1")) {
            // The stock balance is divided by the line's rate to express it in the line's uom. For
            // example, bal_qty 24 with rate 12 shows 2 followed by the uom. A negative result is
            // shown in red.
            val totalBalQty = (stk.bal_qty / dtl.rate)
            val balance = transManager.numberFormatDouble(compInfo.stock_decimal, totalBalQty)
            stkBalQtyTxtView.text = "$balance ${dtl.uom}"
            stkBalQtyTxtView.setTextColor(Color.BLACK)
            if(totalBalQty < 0) {
                stkBalQtyTxtView.setTextColor(Color.RED)
            }
        }

        // The FOC quantity and FOC remark rows appear only when foc_control is "1".
        if(settingManager.checkCustSetting(Settings.foc_control.sID, "1")) {
            stkFOCQtyLinerLayout.visibility = View.VISIBLE
            stkFOCRemarkLinerLayout.visibility = View.VISIBLE
        }

    }

    /**
     * `dtl` becomes the object returned by calculateSubTotalWithDisc. Tax is computed from the new
     * sub_total and tax_rate, and the total is their sum, so a sub_total of 100 with tax_amt 6
     * shows 106.00.
     */
    private fun calculateTransDetail() {
        dtl = transManager.calculateSubTotalWithDisc(dtl)
        dtl.tax_amt = transManager.calculateTaxAmt(dtl.sub_total, dtl.tax_rate)
        dtl.tax_inc_amt = dtl.sub_total + dtl.tax_amt
        subtotalTxtView.text = String.format("%.2f", dtl.sub_total)
        taxAmtTxtView.text = String.format("%.2f", dtl.tax_amt)
        totalAmtTxtView.text = String.format("%.2f",dtl.tax_inc_amt)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cart_detail_menu, menu)
        return true
    }

    /**
     * The menu Update action follows the same path as the save button: a minimum-price check in
     * mode 1, then saveCartDetail.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_cart_update -> {
                if(!checkMinPrice(dtl.unit_price, stk.min_sales_price, 1)) {
                    return false
                }
                saveCartDetail()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The slide animation is applied on exit. The back button never calls setResult, so edits made
     * here are not returned.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Up navigation behaves exactly like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
