/*
 * Shows a receipt preview for a transaction passed in through intent extras and writes its bytes
 * to a chosen Bluetooth device over an RFCOMM socket. onCreate loads the transaction, its detail
 * lines and payments, then builds both the preview text and printByteArray through ReceiptManager.
 * Printing first confirms the transaction in the database if needed and assigns a transaction
 * number if it has none. It then writes to an open socket, or goes through enable-Bluetooth,
 * device picking and a background connect that prints once mHandler hears back. mBluetoothSocket
 * and printByteArray are shared between the UI thread and worker threads, and going back returns
 * the updated transaction to the caller.
 */
package com.galletix.rainsales.view.tab.order.printer

import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.ReceiptManager
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.setting.transhistory.TransHistoryActivity
import com.galletix.rainsales.view.tab.END_TRANS_REQUEST

import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.UUID

/**
 * Implements Runnable so that run() can be handed to Thread(this), which keeps the blocking socket
 * connect off the UI thread.
 */
class PrinterTwoActivity : AppCompatActivity(), Runnable {

    private lateinit var previewEditTxt: EditText
    private lateinit var mBluetoothDevice: BluetoothDevice
    private var mBluetoothSocket: BluetoothSocket? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothConnectProgressDialog: ProgressDialog? = null
    /**
     * Fixed service UUID passed to createRfcommSocketToServiceRecord in run().
     */
    private val applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Filled by generatePreview in onCreate before any print is possible, so triggerPrintAction
     * always finds it set.
     */
    private lateinit var printByteArray: ByteArray
    private var printData = ""
    private var previewTextString = ""
    private var transType = ""
    private var trans = Trans()
    private var transDtlList = ArrayList<TransDtl>()
    private var payList = ArrayList<Payment>()
    private lateinit var transManager: TransManager
    private var compInfoList = ArrayList<CompanyInfo>()
    private lateinit var dbManager: DatabaseManager
    private lateinit var receiptManager: ReceiptManager
    /**
     * Picks which screen the done menu item returns to.
     */
    private var isHistoryMode = false
    private lateinit var tvConnState: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_two)

        title = "Print Preview (P2)"

        initObject()
        initView()
        initData()

        val intent = intent
        // Without extras, trans stays a fresh Trans(), transType stays empty and both lists stay
        // empty, yet a preview is still generated from them.
        if (intent.extras != null) {
            trans = intent.extras!!.get("trans") as Trans
            // Looks up the trans_type name for the transaction's numeric type id, which the
            // receipt generators receive as transType.
            transType = dbManager.getStringFromTable("trans_type", "trans_type",
                     "WHERE id = ${trans.trans_type} ")
            transDtlList = intent.extras!!.get("transDtlList") as ArrayList<TransDtl>
            payList = intent.extras!!.get("payList") as ArrayList<Payment>
            isHistoryMode = intent.extras!!.getBoolean("isHistoryMode", false)
        }

        // Must run after the extras are read, because it builds the receipt from trans, transType
        // and the lists.
        generatePreview()

        previewEditTxt.setText(previewTextString)
        printData = previewTextString
    }

    /**
     * Closes any socket so the connection does not outlive the activity; a close error is only
     * logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            mBluetoothSocket?.close()
        } catch (e: Exception) {
            Log.e("Tag", "Exe ", e)
        }

    }

    override fun onActivityResult(mRequestCode: Int, mResultCode: Int, mDataIntent: Intent?) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent)
        when (mRequestCode) {
            REQUEST_CONNECT_DEVICE ->

                if (mResultCode == Activity.RESULT_OK) {
                    val mExtra = mDataIntent!!.extras
                    val mDeviceAddress = mExtra!!.getString("DeviceAddress")!!
                    Log.v(TAG, "Coming incoming address $mDeviceAddress")
                    mBluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(mDeviceAddress)
                    // Indeterminate and not cancelable, so it stays up until mHandler dismisses it
                    // on success or the timer below dismisses it on failure.
                    mBluetoothConnectProgressDialog = ProgressDialog.show(this,
                            "Connecting...", mBluetoothDevice.name + " : " + mBluetoothDevice.address, true, false)
                    tvConnState.text = getString(R.string.str_conn_state_connecting)
                    val mBlutoothConnectThread = Thread(this)
                    mBlutoothConnectThread.start()

                    // Give up on the connection if the socket is still not connected after 5 seconds
                    val countDownTimer = object :CountDownTimer(5000, 1000){
                        // This acts if the socket is missing or not connected when the 5
                        // seconds run out.
                        override fun onFinish() {
                                // Runs on the UI thread after 5000 ms. run() returns on a connect
                                // error without sending a message, so this timer is what clears
                                // the dialog in that case; after a successful connect it does
                                // nothing.
                                if (mBluetoothSocket?.isConnected != true) {
                                    mBluetoothSocket?.let { closeSocket(it) }
                                    mBluetoothConnectProgressDialog!!.dismiss()
                                    tvConnState.text = getString(R.string.str_conn_state_disconnect)
                                    Toast.makeText(this@PrinterTwoActivity, "Failed to connect device", Toast.LENGTH_SHORT).show()
                                }
                            }

                        // Only the end of the countdown matters, so the ticks every 1000 ms are
                        // ignored.
                        override fun onTick(millisUntilFinished: Long) { }

                    }

                    countDownTimer.start()
                }

            // After the user enables Bluetooth, the flow continues to the device picker just as
            // checkAndPrintData does when Bluetooth is already on.
            REQUEST_ENABLE_BT -> if (mResultCode == Activity.RESULT_OK) {
                listPairedDevices()
                val connectIntent = Intent(this, DeviceListActivity::class.java)
                startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE)
            } else {
                Toast.makeText(this, "Message", Toast.LENGTH_SHORT).show()
            }
        }

    }

    private fun initObject() {
        transManager = TransManager.getInstance(this)
        dbManager = DatabaseManager.getInstance(this)
        receiptManager = ReceiptManager.getInstance()
    }

    private fun initView() {
        previewEditTxt = findViewById(R.id.previewEditTxt)
        tvConnState = findViewById(R.id.tv_connState)
    }

    /**
     * Loads the company rows and the item remark setting, which defaults to true; both must be in
     * place before generatePreview builds the receipt.
     */
    private fun initData() {
        compInfoList = dbManager.getCompanyInfo()
        val sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        receiptManager.isShowItemRmk1 = sharedPreferences.getBoolean("showItemRmk1Setting", true)
    }

    //region Print Action

    fun btnReceiptPrint(view: View) {
        // An unconfirmed transaction (is_confirm 0) needs the user's consent first, because
        // confirming marks it as no longer editable. An already confirmed one is numbered if
        // needed and printed straight away.
        if (trans.is_confirm == 0) {

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Print Confirmation")
            builder.setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this transaction.")
                    .setCancelable(false)
                    .setPositiveButton("Confirm"
                    ) { _, _ ->
                        trans.is_confirm = 1
                        val contentValues = ContentValues()
                        contentValues.put("is_confirm", 1)
                        // Keeps the temp_trans row in step with the in-memory flag just set, so
                        // the confirmation survives leaving this screen.
                        dbManager.updateTableRow("temp_trans", contentValues, "id = ?", trans.id.toString())

                        // For transaction type 4 the first payment is confirmed as well, both in
                        // memory and in temp_payment.
                        if (trans.trans_type == 4) {
                            // Only the first payment is confirmed
                            if (payList.isNotEmpty()) {
                                val pay = payList[0]
                                pay.is_confirm = 1
                                val contentValues2 = ContentValues()
                                contentValues2.put("is_confirm", 1)
                                dbManager.updateTableRow("temp_payment", contentValues2, "id = ?", pay.id.toString())
                            }
                        }

                        // Numbering comes before printing, because a new number rebuilds
                        // printByteArray and the sent bytes must include it.
                        checkTransNoEmptyOrNot()
                        checkAndPrintData()
                    }
                    .setNegativeButton("Cancel"
                    ) { dialog, _ ->
                        dialog.cancel()
                    }

            val alert = builder.create()
            alert.show()
        } else {
            checkTransNoEmptyOrNot()
            checkAndPrintData()
        }
    }

    /**
     * comHasUserId ends up as the id of the last user-company row, or 0 if there are none. The
     * first number series matching the type and that id produces the new number, which is then
     * saved, copied to the payment and followed by advancing the series.
     */
    private fun generateTransNo(typeID: Int) {
        var comHasUserId = 0
        val userHasCompanyList = dbManager.getAllUserHasCompany()
        for (userHasCompany in userHasCompanyList) {
            comHasUserId = userHasCompany.id
        }
        val where = "WHERE trans_type_id = '$typeID' AND pivot_id = '$comHasUserId' "
        val transNoList = dbManager.getTransNumber(where)
        // Only the first matching number series is used
        if (transNoList.isNotEmpty()) {
            val transNo = transNoList[0]
            trans.trans_no = transNo.generateNumber(transNo)
        }
        // Runs even when no series matched, in which case trans_no keeps its previous value.
        dbManager.updateTransNo(trans)
        checkAndUpdatePayTranNo()
        if (transNoList.isNotEmpty()) {
            dbManager.updateTransNumber(transNoList[0])
        }

        // If another temp_trans row already holds the new number, numbering runs again against the
        // advanced series. For example, if trans 9 gets a number already used by trans 7, the
        // count is 1 and a further number is drawn. An empty number skips the check and ends the
        // recursion.
        if(trans.trans_no.isNotEmpty()) {
            val whereClause = "WHERE trans_no = '${trans.trans_no}' AND id <> ${trans.id}"
            val count = dbManager.getIntFromTable("COUNT(id)", "temp_trans", whereClause)
            if(count > 0) generateTransNo(trans.trans_type)
        }
    }

    /**
     * Acts only when the transaction has no number yet. After numbering it rebuilds the preview
     * text and printByteArray so the screen and the printed bytes show the new number.
     */
    private fun checkTransNoEmptyOrNot () {
        if (trans.trans_no.isEmpty()) {
            generateTransNo(trans.trans_type)
            previewTextString = ""
            printData=""
            generatePreview()
            previewEditTxt.setText(previewTextString)
            printData = previewTextString
        }
    }

    /**
     * Applies only to type 4. The first payment and its temp_payment row receive the number as
     * trans_no and doc_trans_no, and that payment's temp_payment_dtl rows, matched by trans_id
     * equal to the payment id, receive it as ko_trans_no.
     */
    private fun checkAndUpdatePayTranNo() {
        if (trans.trans_type == 4) {
            // Only the first payment is updated
            if (payList.isNotEmpty()) {
                val pay = payList[0]
                pay.trans_no = trans.trans_no
                pay.doc_trans_no = trans.trans_no

                val contentVal = ContentValues()
                contentVal.put("trans_no ", trans.trans_no)
                contentVal.put("doc_trans_no ", trans.trans_no)
                dbManager.updateTableRow("temp_payment", contentVal, "id = ?", pay.id.toString())

                val contentVal2 = ContentValues()
                contentVal2.put("ko_trans_no", trans.trans_no)
                dbManager.updateTableRow("temp_payment_dtl", contentVal2, "trans_id = ?", pay.id.toString())
            }
        }
    }

    /**
     * Receipt type 0 prints the preview text itself. Any other type also builds the command bytes.
     * printByteArray is the buffer triggerPrintAction sends.
     */
    private fun generatePreview() {
        val sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // The receipt layout setting defaults to 0 when it has never been saved.
        val receiptType = sharedPreferences.getInt("receiptType", 0)

        if(receiptType == 0) {
            previewTextString = receiptManager.generateReceiptString(transType, trans, transDtlList, payList, compInfoList)
            // Kotlin's toByteArray encodes in UTF-8, so the bytes sent are exactly the preview
            // text.
            printByteArray = previewTextString.toByteArray()
        } else {
            receiptManager.initPrint()
            receiptManager.generateReceiptTwoStr(transType, trans, transDtlList, payList, compInfoList)

            // In this branch the screen shows printStr while the device receives printCommand, so
            // the two come from separate ReceiptManager outputs.
            previewTextString = receiptManager.printStr
            val command = receiptManager.printCommand.command
            printByteArray = command.toByteArray()
        }
    }

    //endregion

    //region Bluetooth connection
    private fun listPairedDevices() {
        // Only logs the bonded devices; it relies on checkAndPrintData having set
        // mBluetoothAdapter before either caller gets here.
        val mPairedDevices = mBluetoothAdapter!!.bondedDevices
        if (mPairedDevices.size > 0) {
            for (mDevice in mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.name + "  " + mDevice.address)
            }
        }
    }

    /**
     * A failed close is logged and swallowed, so callers continue their cleanup either way.
     */
    private fun closeSocket(nOpenSocket: BluetoothSocket) {
        try {
            nOpenSocket.close()
            Log.d(TAG, "SocketClosed")
        } catch (ex: IOException) {
            Log.d(TAG, "CouldNotCloseSocket")
        }

    }

    /**
     * Prints at once when a connected socket exists. Otherwise a missing adapter only shows a
     * toast, a disabled adapter asks to be enabled (resuming at REQUEST_ENABLE_BT), and an enabled
     * one opens the device picker.
     */
    private fun checkAndPrintData() {
        if(!triggerPrintAction()) {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, "Failed to get bluetooth device list", Toast.LENGTH_SHORT).show()
            } else {
                if (!mBluetoothAdapter!!.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
                } else {
                    listPairedDevices()
                    val connectIntent = Intent(this, DeviceListActivity::class.java)
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE)
                }
            }
        }
    }

    /**
     * This returns true once the write thread has started, not once the write has succeeded. On a
     * write error the socket is closed and the connection flow starts again. It returns false when
     * there is no socket or the socket is not connected.
     */
    private fun triggerPrintAction(): Boolean {
        if (mBluetoothSocket != null) {
            if (mBluetoothSocket!!.isConnected) {
                val bluetoothPrintThread: Thread = object : Thread() {
                    override fun run() {
                        try {
                            // The write runs on its own thread so that a slow or blocked socket
                            // does not freeze the UI.
                            mBluetoothSocket!!.outputStream.write(printByteArray)
                        } catch (localIOException: Exception) {
                            Log.e("MainActivity", "Exe ", localIOException)
                            mBluetoothSocket?.let { closeSocket(it) }
                            mBluetoothSocket = null
                            // The socket is already null here, so checkAndPrintData restarts the
                            // connection flow, and a new connection prints again through mHandler.
                            runOnUiThread {
                                tvConnState.text = getString(R.string.str_conn_state_disconnect)
                                checkAndPrintData()
                            }
                        }
                    }
                }
                bluetoothPrintThread.start()
                return true
            }
        }
        return false
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and can touch
     * views. Any message is taken as a successful connect; run() sends only 0.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            mBluetoothConnectProgressDialog!!.dismiss()
            tvConnState.text = getString(R.string.str_conn_state_connected)
            Toast.makeText(this@PrinterTwoActivity, "Device is connected", Toast.LENGTH_SHORT).show()
            triggerPrintAction()

        }
    }

    /**
     * Connect errors leave mBluetoothSocket set but unconnected and closed, so triggerPrintAction
     * keeps returning false and the timer reports the failure.
     */
    override fun run() {
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID)
            // Discovery is stopped before connect(), since an ongoing scan slows Bluetooth
            // connections.
            mBluetoothAdapter!!.cancelDiscovery()
            mBluetoothSocket!!.connect()
            mHandler.sendEmptyMessage(0)
        } catch (eConnectException: IOException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException)
            mBluetoothSocket?.let { closeSocket(it) }
            return
        }

    }

    /**
     * Writes the alignment bytes, then the format bytes, then the whole buffer in that order; any
     * IOException makes it return false instead of throwing.
     */
    private fun writeWithFormat(buffer: ByteArray, pFormat: ByteArray, pAlignment: ByteArray): Boolean {
        try {
            val outputStream = mBluetoothSocket!!.outputStream
            outputStream.write(pAlignment)
            outputStream.write(pFormat)
            outputStream.write(buffer, 0, buffer.size)
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Exception during write", e)
            return false
        }

    }

    //endregion

    //region Intent extend data

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.print_menu, menu)
        return true
    }

    /**
     * In history mode the done item returns to TransHistoryActivity. Otherwise it returns to
     * MainActivity with END_TRANS_REQUEST. Both use CLEAR_TOP with SINGLE_TOP, so an existing
     * instance is brought forward with the screens above it removed, and both pass EXIT true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_done -> {

                if(isHistoryMode) {
                    val intent = Intent(this, TransHistoryActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("EXIT", true)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("EXIT", true)
                    startActivityForResult(intent, END_TRANS_REQUEST)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Closes the socket, then hands back trans with RESULT_OK so the caller picks up any
     * confirmation or number assigned here.
     */
    override fun onBackPressed() {
        try {
            mBluetoothSocket?.close()
        } catch (e: Exception) {
            Log.e("Tag", "Exe ", e)
        }

        val intent = Intent()
        intent.putExtra("trans", trans as Serializable)
        setResult(Activity.RESULT_OK, intent)
        finish()

        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * Makes the toolbar Up button behave exactly like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }
    //endregion

    companion object {
        private var TAG = "TAG"
        /**
         * Request codes that onActivityResult uses to tell the device picker result from the
         * enable-Bluetooth result.
         */
        private var REQUEST_CONNECT_DEVICE = 1
        private var REQUEST_ENABLE_BT = 2

        /**
         * Packs the value big-endian into 4 bytes, prints each byte in hex to standard output and
         * returns the lowest-order byte. For example, 300 becomes 00 00 01 2C and 0x2C (44) is
         * returned.
         */
        fun intToByteArray(value: Int): Byte {
            val b = ByteBuffer.allocate(4).putInt(value).array()
            for (k in b.indices) {
                println("Robin  [$k] = 0x" + UnicodeFormatter.byteToHex(b[k]))
            }
            return b[3]
        }
    }
}
