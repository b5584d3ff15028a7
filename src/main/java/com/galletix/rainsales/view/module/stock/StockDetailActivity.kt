/*
 * Shows a read-only detail screen for one stock item passed in through the launching intent,
 * together with an image base URL and company info. onCreate must run initObject, initView and
 * initData in that order: initData reads the intent and fills views that initView looks up, using
 * the database and preferences opened by initObject. The title and the click listener then read
 * the stock that initData stored. After the fields are filled, local preferences and per-user
 * settings from the database can bold, blank or hide some of them. App labels can replace the
 * default price titles, and tapping the image opens a zoomable preview dialog.
 */
package com.galletix.rainsales.view.module.stock

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.chrisbanes.photoview.PhotoView
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.AppLabel
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.TransManager
import com.squareup.picasso.Picasso

class StockDetailActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    private lateinit var myPref: SharedPreferences
    /**
     * Base URL prefix; the item's img_path is appended to it to form the full image address, both
     * here and in the preview dialog.
     */
    private var imgPathURL = ""
    private lateinit var stk: Stock
    private var userHasSettingList = ArrayList<UserHasSetting>()
    private var appLabelList = ArrayList<AppLabel>()
    /**
     * The default instance is replaced in initData by the one from the intent; its stock_decimal
     * and price_decimal drive all number formatting.
     */
    private var compInfo: CompanyInfo = CompanyInfo()

    private lateinit var stkImgView: ImageView
    private lateinit var stkDescTxtView: TextView
    private lateinit var stkDesc2TxtView: TextView
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var refPriceTitleTxtView: TextView
    private lateinit var refMinPriceTitleTxtView: TextView
    private lateinit var refMaxPriceTitleTxtView: TextView
    private lateinit var refPriceTxtView: TextView
    private lateinit var refMinPriceTxtView: TextView
    private lateinit var refMaxPriceTxtView: TextView
    private lateinit var refCostTxtView: TextView
    private lateinit var remark1TxtView: TextView
    private lateinit var remark2TxtView: TextView
    private lateinit var groupTxtView: TextView
    private lateinit var categoryTxtView: TextView
    private lateinit var brandTxtView: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_detail)

        initObject()
        initView()
        initData()
        // stk is lateinit and set only in initData, so this line must come after initData or it
        // throws.
        title = stk.stock_code
        setupOnClickListener()
    }

    private fun initObject() {

        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    }


    private fun initData() {

        val intent = intent
        // The !! and the casts throw if the activity is started without "stock" or "compInfo"
        // extras, or with values of other types.
        stk = intent.extras!!["stock"] as Stock
        imgPathURL = intent.getStringExtra("imgPathURL")
        compInfo = intent.extras!!["compInfo"] as CompanyInfo
        userHasSettingList = dbManager.getUserHasSetting()
        appLabelList = dbManager.getAllAppLabel()

        val imgURL = imgPathURL + stk.img_path

        // The placeholder is set first so it stays when img_path is empty and shows until Picasso
        // finishes loading.
        stkImgView.setImageResource(R.drawable.stock_dummy)
        if (stk.img_path.isNotEmpty()) {
            Picasso.get().load(imgURL).into(stkImgView)
        }

        stkDescTxtView.text = stk.description
        stkDesc2TxtView.text = stk.description2
        stkCodeTxtView.text = stk.stock_code

        var balQty = stk.bal_qty
        // Divides the stored balance by the item's rate so it is shown in the item's uom; for
        // example bal_qty 24 with rate 12 displays as 2.
        balQty /= stk.rate
        val balQtyText = transManager.numberFormatDouble(compInfo.stock_decimal, balQty)
        stkBalQtyTxtView.text = "$balQtyText ${stk.uom}"
        // The colour is reset to black and turns red only for a negative result, so -3 shows red
        // while 0 stays black.
        stkBalQtyTxtView.setTextColor(Color.BLACK)
        if (balQty < 0) {
            stkBalQtyTxtView.setTextColor(Color.RED)
        }

        // Title ids 1, 2 and 3 are looked up in the app labels, with English defaults when no
        // usable caption exists.
        refPriceTitleTxtView.text = checkAppLabel(1)
        refMinPriceTitleTxtView.text = checkAppLabel(2)
        refMaxPriceTitleTxtView.text = checkAppLabel(3)

        refPriceTxtView.text = transManager.priceFormatDouble(compInfo.price_decimal, stk.ref_price)
        refMinPriceTxtView.text = transManager.priceFormatDouble(compInfo.price_decimal, stk.min_sales_price)
        refMaxPriceTxtView.text = transManager.priceFormatDouble(compInfo.price_decimal, stk.max_sales_price)
        refCostTxtView.text = transManager.priceFormatDouble(compInfo.price_decimal, stk.ref_cost)

        remark1TxtView.text = stk.remark1
        remark2TxtView.text = stk.remark2

        groupTxtView.text = stk.stock_group
        categoryTxtView.text = stk.stock_category
        brandTxtView.text = stk.stock_brand

        // Must run last because it overwrites texts set above (cost, remarks, quantity) depending
        // on settings.
        checkViewBasedOnSetting()

    }

    private fun initView() {

        stkImgView = findViewById(R.id.stkImgView)
        stkDescTxtView = findViewById(R.id.stkDesc1TxtView)
        stkDesc2TxtView = findViewById(R.id.stkDesc2TxtView)
        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkBalQtyTxtView = findViewById(R.id.stkBalQtyTxtView)
        refPriceTitleTxtView = findViewById(R.id.refPriceTitleTxtView)
        refMinPriceTitleTxtView = findViewById(R.id.refMinPriceTitleTxtView)
        refMaxPriceTitleTxtView = findViewById(R.id.refMaxPriceTitleTxtView)
        refPriceTxtView = findViewById(R.id.refPriceTxtView)
        refMinPriceTxtView = findViewById(R.id.refMinPriceTxtView)
        refMaxPriceTxtView = findViewById(R.id.refMaxPriceTxtView)
        refCostTxtView = findViewById(R.id.refCostTxtView)
        remark1TxtView = findViewById(R.id.remark1TxtView)
        remark2TxtView = findViewById(R.id.remark2TxtView)
        groupTxtView = findViewById(R.id.groupTxtView)
        categoryTxtView = findViewById(R.id.categoryTxtView)
        brandTxtView = findViewById(R.id.brandTxtView)
    }

    private fun setupOnClickListener() {

        val imgURL = imgPathURL + stk.img_path

        // Each tap builds and shows a new dialog rather than reusing one.
        stkImgView.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(this@StockDetailActivity)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_preview_image, null)
            // The cast requires the preview layout's imageView to be a PhotoView.
            val imageView = dialogView.findViewById<View>(R.id.imageView) as PhotoView
            if (stk.img_path.isNotEmpty()) {
                Picasso.get().load(imgURL).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.stock_dummy)
            }
            dialogBuilder.setView(dialogView)
            dialogBuilder.create().show()
        }

    }

    private fun checkViewBasedOnSetting() {
        // Bold code and visible cost are off unless stored as true; both remarks are shown unless
        // stored as false.
        val boldSetting = myPref.getBoolean("boldItemCodeSetting", false)
        val costSetting = myPref.getBoolean("showItemCostSetting", false)
        val rmk1Setting = myPref.getBoolean("showItemRmk1Setting", true)
        val rmk2Setting = myPref.getBoolean("showItemRmk2Setting", true)

        if (boldSetting) {
            stkCodeTxtView.setTypeface(null, Typeface.BOLD)
        } else {
            stkCodeTxtView.setTypeface(null, Typeface.NORMAL)
        }

        // Hidden cost is shown as "-" rather than left blank, while hidden remarks are emptied.
        if (!costSetting) {
            refCostTxtView.text = "-"
        }

        if (!rmk1Setting) {
            remark1TxtView.text = ""
        }

        if (!rmk2Setting) {
            remark2TxtView.text = ""
        }

        // Per-user settings are applied after the preferences, so either source is enough to hide
        // the cost.
        checkUserSetting(14, "F")
        checkUserSetting(21, "F")

    }

    // Setting 14 hides the reference cost, setting 21 hides the balance quantity.
    private fun checkUserSetting(sID: Int, status: String): Boolean {

        val userHasSetting = userHasSettingList

        // Stops at the first entry whose setting_id and value both match, applies its effect and
        // returns true; returns false when nothing matches or when sID is neither 14 nor 21. The
        // callers above do not use the result.
        for (ur in userHasSetting) {
            if (ur.setting_id == sID && ur.value == status) {
                when(sID){
                    14 -> {
                        refCostTxtView.text = "-"
                        return true
                    }
                    21 -> {
                        // Only the unit remains, and the colour is reset so a hidden negative
                        // balance is not shown in red.
                        stkBalQtyTxtView.text = "${stk.uom}"
                        stkBalQtyTxtView.setTextColor(Color.BLACK)
                        return true
                    }
                }
            }
        }

        return false

    }

    private fun checkAppLabel(id: Int): String {

        // Returns the first label with a matching id and a non-empty caption; an entry with an
        // empty caption is skipped, so for id 2 with caption "" the result is "Minimum Price"
        // unless a later entry has a caption.
        if (appLabelList.size > 0) {
            for (r in appLabelList) {
                if (r.id == id) {
                    if (r.caption.isNotEmpty()) {
                        return r.caption
                    }

                }

            }
        }

        return when (id) {
            1 -> "Reference Price"
            2 -> "Minimum Price"
            3 -> "Maximum Price"
            else -> "Price"
        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stockdetail_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The done action closes the screen the same way as the back button.
        if (item.itemId == R.id.action_done) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // finish is called first, and the slide animation pair is then set for this activity's
        // exit.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses the back path so it gets the same closing animation.
        onBackPressed()
        return true
    }


}
