/*
 * Shows a text preview of a transaction receipt and sends it to a printer through a
 * DeviceConnFactoryManager connection. onCreate reads the Trans, its detail lines and its payments
 * from the launching Intent and renders the preview through ReceiptManager. A BroadcastReceiver,
 * registered between onStart and onStop, shows the connection state in tvConnState.
 * btnReceiptPrint may first confirm the transaction and store a trans_no in the database,
 * re-rendering the preview so the number appears, and then hands the ESC send to a ThreadPool
 * worker; worker results that touch the UI come back through mHandler. With no live connection it
 * opens a Bluetooth device picker, and onActivityResult opens the port for the chosen device.
 */
package com.galletix.rainsales.view.tab.order.printer

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

import com.printer.command.EscCommand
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

import java.util.Vector

class PrinterActivity : AppCompatActivity() {

    /**
     * Nullable because it is looked up late in onCreate; the receiver dereferences it with !!,
     * which holds because the receiver is only registered from onStart onward.
     */
    private var tvConnState: TextView? = null
    /**
     * Shown while a connection is being opened; it is not cancelable, so it stays until the
     * receiver or mHandler dismisses it.
     */
    private lateinit var connectProgress: ProgressDialog
    /**
     * Slot index into DeviceConnFactoryManager.getDeviceConnFactoryManagers(); every connect,
     * send, query and close in this activity uses this slot, and the receiver compares it with a
     * broadcast's id extra.
     */
    var id = 0
    /**
     * Filled only by the second receipt layout in generatePreview; sendReceiptWithResponse builds
     * its own command from printData instead.
     */
    private var printByteArray: ByteArray? = null
    private lateinit var receiptManager: ReceiptManager
    private lateinit var dbManager: DatabaseManager
    /**
     * Reassigned from ThreadPool.getInstantiation() before each background task, and stopped and
     * cleared in onDestroy.
     */
    var threadPool: ThreadPool? = null
    private lateinit var transManager: TransManager
    /**
     * True when launched from transaction history; btnReceiptPrint then skips the confirmation
     * dialog, and onOptionsItemSelected goes back to TransHistoryActivity instead of MainActivity.
     */
    private var isHistoryMode: Boolean = false

    /**
     * Permissions from the permissions array that are not yet granted, gathered by checkPermission
     * and requested by requestPermission.
     */
    private var per: ArrayList<String> = ArrayList()

    /**
     * Status-query byte sequences, one per printer command language; btnPrinterState sends the one
     * that matches the connection's currentPrinterCommand.
     */
    private val esc = byteArrayOf(0x10, 0x04, 0x02)
    private val cpcl = byteArrayOf(0x1b, 0x68)
    private val tsc = byteArrayOf(0x1b, '!'.toByte(), '?'.toByte())

    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH)
    private lateinit var previewEditTxt: EditText
    /**
     * Text that sendReceiptWithResponse actually sends; it is assigned only from previewTextString
     * and is never read back from previewEditTxt.
     */
    private var printData = ""
    private var previewTextString = ""

    /**
     * Looked up by trans.trans_type in onCreate and passed to both ReceiptManager layouts.
     */
    private var transType = ""
    /**
     * Starts as an empty Trans and is replaced from the Intent; trans_no and is_confirm change in
     * place during printing, and onBackPressed returns the object to the caller.
     */
    private var trans : Trans = Trans()
    private var transDtlList : ArrayList<TransDtl> = ArrayList()
    private var payList : ArrayList<Payment> = ArrayList()

    /**
     * Loaded in initData; it must be filled before generatePreview, which onCreate ensures by
     * calling initData first.
     */
    private var compInfoList : ArrayList<CompanyInfo> = ArrayList()


    /**
     * Registered in onStart and unregistered in onStop, so connect-state broadcasts that arrive
     * while the activity is stopped never reach the label.
     */
    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                "action_connect_state" -> {
                    // The -1 defaults mean a missing state extra matches no branch and falls to
                    // the else branch, which only dismisses the progress dialog.
                    val state = intent.getIntExtra("state", -1)
                    val deviceId = intent.getIntExtra("id", -1)
                    // The disconnect branch is the only one that checks deviceId against id; the
                    // connecting, failed and connected branches update the label whichever slot
                    // sent the broadcast.
                    when (state) {
                        // disconnected
                        144 ->
                            if (id == deviceId) {
                                tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                                connectProgress.dismiss()
                            }

                        // connecting
                        288 ->
                            tvConnState!!.text = getString(R.string.str_conn_state_connecting)


                        // connection failed
                        576 -> {
                            Utils.toast(this@PrinterActivity, getString(R.string.str_conn_fail))
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }

                        // connected
                        1152 -> {
                            // Two-line label: the connected-state string, then the method and
                            // address details from getConnDeviceInfo.
                            tvConnState!!.text = """${getString(R.string.str_conn_state_connected)}
${getConnDeviceInfo()}"""
                            connectProgress.dismiss()
                        }
                        else -> connectProgress.dismiss()
                    }
                }
                else -> connectProgress.dismiss()
            }
        }
    }


    /**
     * Builds the status detail by comparing the connection method's toString with four names. It
     * returns an empty string when the slot is empty, not connected, or uses any other method. For
     * example, a WIFI connection gives a WIFI line followed by its IP and port, separated by a
     * tab.
     */
    private fun getConnDeviceInfo(): String {
        var str = ""
        val manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        if (null != manager && manager.getConnState()) {
            if ("USB" == manager.getConnMethod().toString()) {
                str += "USB\n"
                str += "USB Name: " + manager.usbDevice().deviceName
            } else if ("WIFI" == manager.getConnMethod().toString()) {
                str += "WIFI\n"
                str += "IP: " + manager.getIp() + "\t"
                str += "Port: " + manager.getPort()
            } else if ("BLUETOOTH" == manager.getConnMethod().toString()) {
                str += "BLUETOOTH\n"
                str += "MacAddress: " + manager.getMacAddress()
            } else if ("SERIAL_PORT" == manager.getConnMethod().toString()) {
                str += "SERIAL_PORT\n"
                str += "Path: " + manager.getSerialPortPath() + "\t"
                str += "Baudrate: " + manager.getBaudrate()
            }

        }
        return str
    }

    /**
     * Order matters here. initObject must run before initData and before the Intent is parsed,
     * because both use dbManager, and initView must run before previewEditTxt.setText at the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer)
        title = "Print Preview (P1)"

        initObject()
        initView()
        initData()
        // checkPermission fills per with the missing permissions and requestPermission asks only
        // for those, so the two calls must stay in this order.
        checkPermission()
        requestPermission()
        tvConnState = findViewById(R.id.tv_connState)
        initPrintMode()

        val intent = intent
        // Without extras, trans and the lists stay empty and the preview is rendered from an empty
        // Trans.
        if (intent.extras != null){
            // The extras are cast unchecked; a missing or differently typed trans, transDtlList or
            // payList extra makes the cast throw here.
            trans = intent.extras!!.get("trans") as Trans
            // Reads the trans_type column of the trans_type row whose id equals trans.trans_type.
            transType = dbManager.getStringFromTable("trans_type", "trans_type", "WHERE id = ${trans.trans_type} ")
            transDtlList = intent.extras!!.get("transDtlList") as ArrayList<TransDtl>
            payList = intent.extras!!.get("payList") as ArrayList<Payment>
            isHistoryMode = intent.extras!!.getBoolean("isHistoryMode", false)
        }

        generatePreview()
        previewEditTxt.setText(previewTextString)
        // The printed text starts out equal to the rendered preview.
        printData = previewTextString

    }


    override fun onStop() {
        super.onStop()
        // Pairs with registerReceiver in onStart.
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy()")
        // Closes the ports of every slot, not only id, and then stops the worker pool.
        DeviceConnFactoryManager.closeAllPort()
        if (threadPool != null) {
            threadPool!!.stopThreadPool()
            threadPool = null
        }
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter(PrinterConstant.ACTION_USB_PERMISSION)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        intentFilter.addAction("action_query_printer_state")
        intentFilter.addAction("action_connect_state")
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        registerReceiver(receiver, intentFilter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only a successful return from the Bluetooth picker; the chosen device comes back
        // in the address extra.
        if (resultCode == Activity.RESULT_OK && requestCode == PrinterConstant.BLUETOOTH_REQUEST_CODE) {
            // Closes any open port in this slot first, so rebuilding the slot does not leave the
            // previous port open.
            closePort()
            connectProgress.show()
            val address = data!!.getStringExtra("address")
            // Rebuilds slot id as a Bluetooth connection to the chosen address; the port is opened
            // on a worker thread, and the progress dialog shown above stays until the receiver or
            // mHandler dismisses it.
            DeviceConnFactoryManager.Build()
                    .setId(id)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setMacAddress(address)
                    .build()
            Log.d(TAG, "onActivityResult: 连接蓝牙$id")
            threadPool = ThreadPool.getInstantiation()
            threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })
        }
    }

    private fun initObject() {
        transManager = TransManager.getInstance(this)
        dbManager = DatabaseManager.getInstance(this)
        receiptManager = ReceiptManager.getInstance()
    }

    private fun initView() {
        previewEditTxt = findViewById(R.id.previewEditTxt)

        // Created once and reused for every connection attempt.
        connectProgress = ProgressDialog(this)
        connectProgress.setCancelable(false)
        connectProgress.setCanceledOnTouchOutside(false)
        connectProgress.setMessage("Loading....")
    }

    private fun initData() {
        // Company Info
        compInfoList = dbManager.getCompanyInfo()
        // Print Setting
        val sharedPreferences: SharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE)
        // Defaults to true when the setting has never been saved; the flag is set on the instance
        // returned by ReceiptManager.getInstance before any receipt is rendered.
        val isShowRemark1 = sharedPreferences.getBoolean("showItemRmk1Setting", true)
        receiptManager.isShowItemRmk1 = isShowRemark1
    }

    private fun initPrintMode() {
        val listMode = ArrayList<String>()
        listMode.add(getString(R.string.str_escmode))
        listMode.add(getString(R.string.str_tscmode))
        listMode.add(getString(R.string.str_cpclmode))

        val modelAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listMode)
        modelAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
    }

    /**
     * Takes the first trans-number row for this type and the last user-company pivot, stores the
     * generated number on trans and in the database, copies it to the payment for type 4, and
     * writes the number row back.
     */
    private fun generateTransNo(typeID : Int) {

        val allUserCompany = dbManager.getAllUserHasCompany()
        var pivotID = 0
        // Keeps the last row's id: with companies 3 then 7, pivotID ends as 7, and an empty list
        // leaves it 0.
        for (data in allUserCompany) {
            pivotID = data.id

        }

        // Collect Trans_Number
        val stringTransNo = "WHERE trans_type_id = '" + typeID + "' AND pivot_id = '" + pivotID + "' "
        val rs = dbManager.getTransNumber(stringTransNo)
        // Only the first matching row is used; if no row matches, trans_no keeps its old value and
        // updateTransNo still writes it.
        for (data in rs) {
            val transNo = data.generateNumber(data)
            trans.trans_no = transNo
            break
        }

        dbManager.updateTransNo(trans)

        // Runs after trans_no is set, so the payment rows receive the new number.
        checkAndUpdatePayTranNo()

        // Update Trans_Number
        for (data in rs) {
            // Writes back the same first row whose generateNumber produced the number above.
            dbManager.updateTransNumber(data)
            break
        }

        // Duplicate check: if another temp_trans row already holds this trans_no, the whole
        // sequence runs again with the same type, recursing until no other row shares the number.
        if (trans.trans_no.isNotEmpty()) {
            val selectString = "WHERE trans_no = '" + trans.trans_no + "' AND id <> " + trans.id
            val count = dbManager.getIntFromTable("COUNT(id)", "temp_trans", selectString)
            if (count > 0)
                generateTransNo(trans.trans_type)
        }
    }

    /**
     * Applies only to trans_type 4 and only to the first payment in payList, because the loop
     * breaks after one pass; the payment's detail rows are matched by trans_id equal to that
     * payment's id.
     */
    private fun checkAndUpdatePayTranNo() {
        if (trans.trans_type == 4) {
            for (data in payList) {
                data.trans_no = trans.trans_no
                data.doc_trans_no = trans.trans_no

                // Update Payment
                val paymentContentValues = ContentValues()
                paymentContentValues.put("trans_no ", trans.trans_no)
                paymentContentValues.put("doc_trans_no ", trans.trans_no)
                dbManager.updateTableRow("temp_payment", paymentContentValues, "id = ?", data.id.toString())

                // Update Payment Dtl
                val paymentDtlContentValues = ContentValues()
                paymentDtlContentValues.put("ko_trans_no", trans.trans_no)
                dbManager.updateTableRow("temp_payment_dtl", paymentDtlContentValues, "trans_id = ?", data.id.toString())
                break
            }

        }
    }

    /**
     * receiptType 0, which is also the default, renders a plain string; any other value uses the
     * second layout, which also produces command bytes kept in printByteArray. Either way
     * previewTextString is replaced, so callers re-render after trans_no changes to show the new
     * number.
     */
    private fun generatePreview() {

        val sharedPreferences: SharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE)
        val receiptType = sharedPreferences.getInt("receiptType", 0)
        if (receiptType == 0) {
            previewTextString = receiptManager.generateReceiptString(transType, trans, transDtlList, payList, compInfoList)
        }
        else {
            receiptManager.initPrint()
            receiptManager.generateReceiptTwoStr(transType, trans, transDtlList, payList, compInfoList)
            previewTextString = receiptManager.printStr
            printByteArray = receiptManager.printCommand.command.toByteArray()
        }
    }

    /**
     * Called once, from onCreate, so each missing permission is added to per only once.
     */
    private fun checkPermission() {
        for (str in permissions) {
            if (ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                per.add(str)
            }
        }
    }

    /**
     * Does nothing when everything is already granted; otherwise asks for only the missing
     * permissions under REQUEST_CODE.
     */
    private fun requestPermission() {
        if (per.size > 0) {
            val strings = arrayOfNulls<String>(per.size)
            ActivityCompat.requestPermissions(this, per.toTypedArray(), REQUEST_CODE)
        }
    }

    /**
     * Opens the device picker; onActivityResult handles its result under BLUETOOTH_REQUEST_CODE.
     */
    private fun connectToBluetooth() {
        val bluetoothIntent = Intent(this@PrinterActivity, BluetoothDeviceListActivity::class.java)
        startActivityForResult(bluetoothIntent, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }


    /**
     * Click handler for the print button. History mode and already confirmed transactions take the
     * same path: assign a trans_no if it is empty, re-render, then print on a worker thread if
     * slot id is connected, or else open the Bluetooth picker. For an unconfirmed transaction, the
     * dialog's Confirm action saves the confirmation and the number but does not print; the next
     * press takes the confirmed path and sends.
     */
    fun btnReceiptPrint(view: View) {

        if (isHistoryMode) {
            // Generate Trans_No and Update
            if (trans.trans_no.isEmpty()) {
                // The number is generated before re-rendering so that the preview and printData
                // carry the new trans_no.
                generateTransNo(trans.trans_type)
                previewTextString = ""
                printData = ""
                generatePreview()
                previewEditTxt.setText(previewTextString)
                printData = previewTextString
            }
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                threadPool = ThreadPool.getInstantiation()
                // Runs off the main thread; only ESC mode sends, and other modes post
                // PRINTER_COMMAND_ERROR so mHandler shows the toast on the main thread.
                threadPool!!.addTask(Runnable {
                    val deviceConnFactoryManagers = DeviceConnFactoryManager.getDeviceConnFactoryManagers()
                    if (deviceConnFactoryManagers[id].currentPrinterCommand == PrinterCommand.ESC) {
                        sendReceiptWithResponse()
                    } else {
                        mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                    }
                })
            } else {
                Utils.toast(this, getString(R.string.str_cann_printer))
                connectToBluetooth()
            }
        }
        else {
            // Confirmation Dialog Box
            if (trans.is_confirm == 0) {
                // Per the dialog text, confirming means the transaction can no longer be edited.
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle("Print Confirmation")
                alertDialogBuilder
                        .setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this transaction.")
                        .setCancelable(false)
                        .setPositiveButton("Confirm") { dialogInterface, i ->
                            // Update Transaction is_confirm to 1
                            trans.is_confirm = 1
                            val transactionContentValues = ContentValues()
                            transactionContentValues.put("is_confirm", 1)
                            // Stores the confirmation before any number is generated.
                            dbManager.updateTableRow("temp_trans", transactionContentValues, "id = ?", trans.id.toString())

                            // For trans_type 4, only the first payment is marked confirmed,
                            // because the loop breaks after one pass.
                            if (trans.trans_type == 4) {

                                for (data in payList) {
                                    data.is_confirm = 1

                                    // Update Payment
                                    val paymentContentValues = ContentValues()
                                    paymentContentValues.put("is_confirm", 1)
                                    dbManager.updateTableRow("temp_payment", paymentContentValues, "id = ?", data.id.toString())
                                    break
                                }

                            }

                            // Generate Trans_No and Update
                            if (trans.trans_no.isEmpty()){
                                generateTransNo(trans.trans_type)
                                previewTextString = ""
                                printData = ""
                                generatePreview()
                                previewEditTxt.setText(previewTextString)
                                printData = previewTextString
                            }

                            // After confirming, this branch only starts a connection when none is
                            // live; the receipt is sent on the next print press.
                            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                                Utils.toast(this, getString(R.string.str_cann_printer))
                                connectToBluetooth()
                            }

                        }
                        .setNegativeButton("Cancel") { dialog, id ->
                            dialog.cancel()
                        }
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
            else {
                // Generate Trans_No and Update
                if (trans.trans_no.isEmpty()) {
                    generateTransNo(trans.trans_type)
                    previewTextString = ""
                    printData = ""
                    generatePreview()
                    previewEditTxt.setText(previewTextString)
                    printData = previewTextString
                }
                // Same connection check and worker send as the history-mode path.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable {
                        val deviceConnFactoryManagers = DeviceConnFactoryManager.getDeviceConnFactoryManagers()
                        if (deviceConnFactoryManagers[id].currentPrinterCommand == PrinterCommand.ESC) {
                            sendReceiptWithResponse()
                        } else {
                            mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                        }
                    })
                } else {
                    Utils.toast(this, getString(R.string.str_cann_printer))
                    connectToBluetooth()
                }
            }
        }
    }

    /**
     * Posts to mHandler so that closing the port, the toast and dismissing the dialog happen on
     * the main thread.
     */
    fun btnDisConn() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget()
        } else
            Utils.toast(this, getString(R.string.str_cann_printer))
    }

    /**
     * Sets DeviceConnFactoryManager.whichFlag before queuing, then, on a worker, copies the byte
     * sequence for the current command language into a Vector and sends it at once; an unknown
     * language sends nothing.
     */
    fun btnPrinterState(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            DeviceConnFactoryManager.whichFlag = true
            ThreadPool.getInstantiation().addTask {
                val bytes = Vector<Byte>(esc.size)
                val manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                when (manager.currentPrinterCommand) {
                    PrinterCommand.ESC -> {
                        for (aByte in esc) {
                            bytes.add(aByte)
                        }
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(bytes)
                    }

                    PrinterCommand.TSC -> {
                        for (aByte in tsc) {
                            bytes.add(aByte)
                        }
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(bytes)
                    }

                    PrinterCommand.CPCL -> {
                        for (aByte in cpcl) {
                            bytes.add(aByte)
                        }
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(bytes)
                    }

                    else -> { }
                }
            }
        } else
            Utils.toast(this, getString(R.string.str_cann_printer))
    }

    /**
     * Created with the activity on the main thread, so messages posted from worker tasks run their
     * UI work, such as toasts and dismissing connectProgress, there.
     */
    private val mHandler = object : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        return
                    }
                    // Closes the port for this slot, then confirms the disconnect with a toast.
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id)
                    Utils.toast(this@PrinterActivity, getString(R.string.str_disconnect_success))
                    connectProgress.dismiss()
                }
                PRINTER_COMMAND_ERROR -> {
                    Utils.toast(this@PrinterActivity, getString(R.string.str_choice_printer_command))
                    connectProgress.dismiss()
                }
                CONN_PRINTER -> {
                    Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
                    connectProgress.dismiss()
                }
                PrinterConstant.MESSAGE_UPDATE_PARAMETER -> {
                    // Expects Ip and Port strings in the message bundle; a missing Port fails at
                    // the !!, and a non-numeric one makes parseInt throw NumberFormatException.
                    val strIp = msg.data.getString("Ip")
                    val strPort = msg.data.getString("Port")
                    // Rebuilds slot id as a WIFI connection from those values and opens it on a
                    // worker.
                    DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(strIp)
                            .setId(id)
                            //设置端口连接方式
                            .setPort(Integer.parseInt(strPort!!)).build()
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })
                }
                else -> {
                    // Any unrecognised message code rebuilds slot id as a WIFI connection with a
                    // fixed address and port and opens it through the existing threadPool.
                    DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp("192.168.2.227")
                            .setId(id)
                            //设置端口连接方式
                            .setPort(9100).build()
                    threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })
                }
            }
        }
    }

    /**
     * Clears the reader, closes the port and sets mPort to null, so a second call finds mPort null
     * and does nothing.
     */
    private fun closePort() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader = null
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }

    /**
     * Runs on a ThreadPool worker. It builds an ESC command that initializes the printer, selects
     * font A with every emphasis option off and left justification, adds the printData text and
     * one user command, then sends the bytes at once.
     */
    private fun sendReceiptWithResponse() {
        val esc = EscCommand()
        esc.addInitializePrinter()
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)// 设置打印左对齐
        esc.addText(printData)
        esc.addUserCommand(byteArrayOf(0x1D, 0x72, 0x01))
        val data = esc.command
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.print_menu, menu)
        return true
    }

    /**
     * For action_done, history mode goes back to TransHistoryActivity and otherwise MainActivity
     * is started for END_TRANS_REQUEST; both intents use CLEAR_TOP with SINGLE_TOP and carry an
     * EXIT extra.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_done) {
            if(isHistoryMode) {
                val transHistoryIntent = Intent(this, TransHistoryActivity::class.java)
                transHistoryIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Add extra to Intent
                transHistoryIntent.putExtra("EXIT", true)
                startActivity(transHistoryIntent)
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            } else{
                val mainIntent = Intent(this, MainActivity::class.java)
                mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Add extra to Intent
                mainIntent.putExtra("EXIT", true)
                startActivityForResult(mainIntent, END_TRANS_REQUEST)
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }
    /**
     * Returns the possibly updated trans, with its new trans_no or is_confirm, to the caller as
     * RESULT_OK before finishing.
     */
    override fun onBackPressed() {
            val intent = Intent()
            intent.putExtra("trans", trans)
            setResult(RESULT_OK, intent)
            finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            super.onBackPressed()
    }

    /**
     * Up navigation takes the same result-returning path as Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Message codes handled by mHandler, plus the request code passed to requestPermissions.
     */
    companion object {
        private const val TAG = "PrinterActivity"
        private const val CONN_PRINTER = 0x12
        private const val CONN_STATE_DISCONN = 0x007
        private const val PRINTER_COMMAND_ERROR = 0x008
        private const val REQUEST_CODE = 0x004
    }
}
