/*
 * Shows a read-only detail screen for one line of a past transaction, built from a TransDtl, an
 * image base URL and a CompanyInfo passed in through the launching intent or restored from saved
 * state. onCreate must call initObject, initView, initData and setupData in that order: initView
 * reads settings through settingManager, and setupData needs the views, dtl and the stock record
 * that initData loads. The stock record is looked up by the line's stock code and UOM, and its
 * balance is shown converted into that UOM. A user setting with id 21 and value "F" is applied
 * last and can replace the balance with the bare UOM.
 */
package com.galletix.rainsales.view.tab.setting.transhistory

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.utils.TransManager
import com.squareup.picasso.Picasso

class HistoryItemDtlActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var settingManager: SettingManager
    private lateinit var transManager: TransManager

    private lateinit var dtl: TransDtl

    private var imgPathURL: String = ""
    private var compInfo: CompanyInfo = CompanyInfo()
    private lateinit var stk: Stock
    private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()

    private lateinit var stkImgView : ImageView
    private lateinit var stkDescEditTxt : EditText
    private lateinit var stkDesc2EditTxt : EditText

    private lateinit var stkCodeTxtView : TextView
    private lateinit var stkBalQtyTxtView : TextView
    private lateinit var qtyTxtView : TextView
    private lateinit var priceTxtView : TextView

    private lateinit var discTxtView : TextView
    private lateinit var subTotalTxtView : TextView
    private lateinit var taxAmtTxtView : TextView
    private lateinit var totalAmtTxtView : TextView

    private lateinit var remark1EditTxt : EditText
    private lateinit var remark2EditTxt : EditText

    private lateinit var stkUnitPriceLinerLayout : LinearLayout
    private lateinit var stkTotalPriceLinerLayout : LinearLayout
    /**
     * The title is set only after initData, because dtl is lateinit and reading it earlier would
     * throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_item_dtl)

        initObject()
        initView()
        initData(savedInstanceState)
        title = dtl.stock_code
        setupData()
    }

    /**
     * This runs after onCreate and only reassigns the fields from the bundle. It does not call
     * setupData again, so the views keep what onCreate already showed. The keys must match those
     * written in onSaveInstanceState.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        dtl = savedInstanceState?.getSerializable("transDtl") as TransDtl
        imgPathURL = savedInstanceState.getString("imgPathURL","")!!
        compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
    }
    /**
     * The three values are saved under the keys that initData and onRestoreInstanceState read
     * back, so TransDtl and CompanyInfo must be Serializable.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.let {
            it.putSerializable("transDtl",dtl)
            it.putString("imgPathURL",imgPathURL)
            it.putSerializable("compInfo",compInfo)
        }
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        settingManager = SettingManager.getInstance(this)
    }

    /**
     * The edit texts are disabled so the screen stays read-only. The price rows start hidden and
     * become visible only when checkCustSetting returns true for price_hide with "0".
     */
    private fun initView() {
        stkImgView = findViewById(R.id.stkImgView)
        stkDescEditTxt = findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt = findViewById(R.id.stkDesc2EditTxt)

        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkBalQtyTxtView = findViewById(R.id.stkBalQtyTxtView)
        qtyTxtView = findViewById(R.id.qtyTxtView)
        priceTxtView = findViewById(R.id.priceTxtView)
        discTxtView = findViewById(R.id.discTxtView)
        subTotalTxtView = findViewById(R.id.subTotalTxtView)
        taxAmtTxtView = findViewById(R.id.taxAmtTxtView)
        totalAmtTxtView = findViewById(R.id.totalAmtTxtView)

        remark1EditTxt = findViewById(R.id.remark1EditTxt)
        remark2EditTxt = findViewById(R.id.remark2EditTxt)
        stkUnitPriceLinerLayout = findViewById(R.id.stkUnitPriceLinerLayout)
        stkTotalPriceLinerLayout = findViewById(R.id.stkTotalPriceLinerLayout)


        stkDescEditTxt.isEnabled = false

        stkDesc2EditTxt.isEnabled = false

        remark1EditTxt.isEnabled = false
        remark2EditTxt.isEnabled = false

        stkUnitPriceLinerLayout.visibility = View.GONE
        stkTotalPriceLinerLayout.visibility = View.GONE

        if (settingManager.checkCustSetting(Settings.price_hide.sID, "0")) {
            stkUnitPriceLinerLayout.visibility = View.VISIBLE
            stkTotalPriceLinerLayout.visibility = View.VISIBLE
        }

    }

    /**
     * A saved bundle takes priority over the intent. On a first launch, the intent extras must
     * hold transDtl and compInfo; otherwise the !! or the cast throws.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            dtl = savedInstanceState?.getSerializable("transDtl") as TransDtl
            imgPathURL = savedInstanceState.getString("imgPathURL")!!
            compInfo = savedInstanceState?.getSerializable("compInfo") as CompanyInfo

        } else {
            val intent = intent
            dtl = intent.extras!!.get("transDtl") as TransDtl
            imgPathURL = intent.getStringExtra("imgPathURL")
            compInfo = intent.extras!!.get("compInfo") as CompanyInfo
        }

        // The stock record and the user settings are reloaded from the database on every creation,
        // so neither needs to be saved in the bundle.
        stk = dbManager.getStockInfo(dtl.stock_code,dtl.uom)
        userHasSettingList = dbManager.getUserHasSetting()
    }

    private fun setupData() {
        stkDescEditTxt.setText(dtl.description)
        stkDesc2EditTxt.setText(dtl.description2)

        stkCodeTxtView.text = dtl.stock_code
        // When the balance is shown, bal_qty is divided by the stock's rate to express it in the
        // line's UOM. For example, a bal_qty of 24 with a rate of 12 gives 2.0, which is then
        // formatted to compInfo.stock_decimal places. If both are zero, 0/0 is NaN, which is shown
        // as 0.0.
        val showBalanceQty = settingManager.checkCustSetting(Settings.show_balance_qty.sID,"1")
        if (showBalanceQty) {
            val balQty: Double = stk.bal_qty
            val qty: Double = balQty / stk.rate

            val availbleQty = if (qty.isNaN()) 0.0 else transManager.numberFormatDouble(compInfo.stock_decimal,qty)
            stkBalQtyTxtView.text = String.format("%s %s", availbleQty, dtl.uom)


            // The colour is reset to black first, so that only a negative converted quantity turns
            // it red.
            stkBalQtyTxtView.setTextColor(Color.BLACK)
            if (qty < 0) {
                stkBalQtyTxtView.setTextColor(Color.RED)
            }
        } else {
            stkBalQtyTxtView.text = dtl.uom
        }

        qtyTxtView.text = transManager.numberFormatDouble(compInfo.stock_decimal,dtl.quantity)
        priceTxtView.text = transManager.priceFormatDouble(compInfo.price_decimal,dtl.unit_price)

        discTxtView.text = dtl.disc_pattern
        // Amounts are always fixed to two decimals, whatever compInfo.price_decimal says, and
        // String.format uses the default locale.
        subTotalTxtView.text = String.format("%.2f",dtl.sub_total)
        taxAmtTxtView.text = String.format("%.2f",dtl.tax_amt)
        totalAmtTxtView.text = String.format("%.2f",dtl.tax_inc_amt)

        remark1EditTxt.setText(dtl.remark_dtl1)
        remark2EditTxt.setText(dtl.remark_dtl2)


        // The full URL is the base URL with the stock's relative path appended. The placeholder is
        // set first, so it stays visible when the path is empty and while Picasso is loading.
        val imgPath = imgPathURL + stk.img_path
        stkImgView.setImageResource(R.drawable.stock_dummy)
        if (stk.img_path.length > 0) {

            Picasso.get()
                    .load(imgPath)
                    .into(stkImgView)
        }

        // Clicking the image opens a dialog with a zoomable PhotoView that loads the same URL. The
        // local stkImgView shadows the field of the same name.
        stkImgView.setOnClickListener {
            val builder = AlertDialog.Builder(this@HistoryItemDtlActivity)
            val dialogView = layoutInflater.inflate(R.layout.dialog_preview_image, null)
            val stkImgView = dialogView.findViewById<PhotoView>(R.id.imageView)
            if (stk.img_path.length > 0) {
                Picasso.get()
                        .load(imgPath)
                        .into(stkImgView)
            } else {
                stkImgView.setImageResource(R.drawable.stock_dummy)
            }
            builder.setView(dialogView)
            builder.create().show()
        }

        // This runs last so that a matching user setting can overwrite the balance text set above.
        checkViewBasedOnSetting()
    }

    private fun checkViewBasedOnSetting() {
        checkUserSetting(21,"F")
    }

    /**
     * Scans the user settings for an entry whose id and value both match. Only id 21 has an
     * action: it replaces the balance with the bare UOM, resets the colour and returns true on the
     * first match. Any other id, or no match, returns false, and checkViewBasedOnSetting ignores
     * the result.
     */
    private fun checkUserSetting(sID: Int, status: String): Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == sID && setting.value == status) {
                when(sID) {
                    21 -> {
                        stkBalQtyTxtView.text = dtl.uom
                        stkBalQtyTxtView.setTextColor(Color.BLACK)
                        return true
                    }
                }
            }
        }
        return false
    }
    /**
     * Calls finish and sets the slide animation before super.onBackPressed.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * The toolbar up button reuses the back handling, so it gets the same slide animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
