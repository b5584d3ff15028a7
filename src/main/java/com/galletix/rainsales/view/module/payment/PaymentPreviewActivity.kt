/*
 * Shows a payment receipt as plain text and prints it on an ESC-mode printer. onCreate reads the
 * Payment extra, loads its detail rows and the company and customer records, then builds the
 * receipt text once into previewTextString and copies it to printData. Printer connections live in
 * DeviceConnFactoryManager's shared array at slot id. Connecting and printing run as ThreadPool
 * tasks, while connection-state broadcasts and mHandler messages update the UI. A payment must be
 * confirmed (is_confirm set and saved to temp_payment) before the print button sends anything.
 */
package com.galletix.rainsales.view.module.payment

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.hardware.usb.UsbManager
import android.os.Build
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
import com.galletix.rainsales.model.CustomerInfo
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.printer.BluetoothDeviceListActivity
import com.galletix.rainsales.view.tab.order.printer.DeviceConnFactoryManager
import com.galletix.rainsales.view.tab.order.printer.PrinterCommand
import com.galletix.rainsales.view.tab.order.printer.PrinterConstant
import com.galletix.rainsales.view.tab.order.printer.ThreadPool
import com.galletix.rainsales.view.tab.order.printer.Utils
import com.galletix.rainsales.view.tab.END_PAY_REQUEST

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Vector

class PaymentPreviewActivity : AppCompatActivity() {

    //CONNECTION
    private lateinit var connectProgress: ProgressDialog
    /**
     * Found in onCreate after initView, so it is still null during initView; the receiver
     * dereferences it with !!.
     */
    private var tvConnState: TextView? = null
    private lateinit var previewEditTxt: EditText

    /**
     * Collects the permissions from permissions that are not yet granted; checkPermission adds to
     * it and requestPermission asks only for these.
     */
    private var mPermissions: ArrayList<String> = ArrayList()
    /**
     * Index of this screen's slot in DeviceConnFactoryManager's manager array; every connect,
     * print, query and close below uses slot 0.
     */
    var id = 0
    /**
     * Set from ThreadPool.getInstantiation() whenever a connect or print task is queued; onDestroy
     * stops it and sets it back to null.
     */
    var threadPool: ThreadPool? = null
    /**
     * Byte sequences that btnPrinterState sends, one for each printer command language (esc, cpcl,
     * tsc), picked by the connected printer's currentPrinterCommand.
     */
    private val esc = byteArrayOf(0x10, 0x04, 0x02)

    private val cpcl = byteArrayOf(0x1b, 0x68)
    private val tsc = byteArrayOf(0x1b, 0x21, 0x3f)
    private val permissions = arrayOf<String>(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH
    )
    /**
     * The text actually sent to the printer. It is set once in onCreate, so later edits in
     * previewEditTxt are not printed.
     */
    private var printData = ""
    /**
     * Built only by appending in generatePreview, so calling it a second time would repeat the
     * whole receipt.
     */
    private var previewTextString = ""

    //DATA
    private var transType = ""
    /**
     * Replaced in onCreate by the "payHdr" extra; its id, cust_code and company_id select the
     * detail rows and customer record.
     */
    private var payHdr = Payment()
    /**
     * Rows from temp_payment_dtl for payHdr.id; each one adds an invoice number and amount pair to
     * the receipt.
     */
    private var payDtlList = ArrayList<PaymentDtl>()

    //INFO
    private var compInfoList = ArrayList<CompanyInfo>()
    /**
     * Filled by initData; generatePreview prints address lines from the first entry only.
     */
    private var custInfoList = ArrayList<CustomerInfo>()

    //DATABASE
    private var dbManager = DatabaseManager.getInstance(this)

    /*
     * BroadcastReceiver, printer connection state updates
     */
    private val receiver = object : BroadcastReceiver() {
        // Registered in onStart and unregistered in onStop, so state changes are shown only while
        // the screen is visible. Any action other than "action_connect_state" (USB permission,
        // attach, detach, printer-state query) only dismisses the progress dialog.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                "action_connect_state" -> {
                    // Both extras default to -1 when missing, so a missing state falls into the
                    // else branch and only dismisses the dialog.
                    val state = intent.getIntExtra("state", -1)
                    val deviceId = intent.getIntExtra("id", -1)
                    when (state) {
                        // disconnected
                        144 -> if (id == deviceId) {
                            // The disconnected state is applied only when the broadcast's id
                            // matches this screen's slot; the other states are applied whatever
                            // the id.
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        // connecting
                        288 -> tvConnState!!.text = getString(R.string.str_conn_state_connecting)
                        // connection failed
                        576 -> {
                            Utils.toast(
                                this@PaymentPreviewActivity,
                                getString(R.string.str_conn_fail)
                            )
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        // connected
                        1152 -> {
                            // Adds the connection summary from getConnDeviceInfo under the
                            // connected label.
                            tvConnState!!.text = getString(R.string.str_conn_state_connected) + "\n" + this@PaymentPreviewActivity.getConnDeviceInfo()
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
     * Message processing method
     */
    private val mHandler = object : Handler() {
        // Runs on the thread that created the handler, so print tasks running on the pool post
        // PRINTER_COMMAND_ERROR here to show toasts and dismiss the dialog.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> {
                    if (null == DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                        return
                    }
                    // Closes the port of slot id; btnDisConn sends this message only after finding
                    // that slot connected.
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id)
                    Utils.toast(this@PaymentPreviewActivity,
                        getString(R.string.str_disconnect_success)
                    )
                    connectProgress.dismiss()
                }
                PRINTER_COMMAND_ERROR -> {
                    Utils.toast(this@PaymentPreviewActivity,
                        getString(R.string.str_choice_printer_command)
                    )
                    connectProgress.dismiss()
                }

                CONN_PRINTER -> {
                    Utils.toast(this@PaymentPreviewActivity,
                        getString(R.string.str_cann_printer)
                    )
                    connectProgress.dismiss()
                }
                // Builds a WIFI manager for slot id from the "Ip" and "Port" bundle values, then
                // opens the port on the pool. A Port value that is not a number makes
                // Integer.parseInt throw NumberFormatException.
                PrinterConstant.MESSAGE_UPDATE_PARAMETER -> {
                    //Initialize port parameters
                    val strIp = msg.data.getString("Ip")
                    val strPort = msg.data.getString("Port")
                    //Initialize the current port
                    val deviceConnFactoryManager = DeviceConnFactoryManager.Build()
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI).setIp(strIp).setId(id)
                    // build() is called only for its effect on the manager array, because openPort
                    // below reads the manager back from slot id.
                    deviceConnFactoryManager.setPort(Integer.parseInt(strPort!!)).build()
                    //Open port
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })
                }
                else -> {
                    // Any other message code builds a WIFI connection to a fixed IP on port 9100
                    // and opens it on the existing pool.
                    val deviceConnFactoryManager = DeviceConnFactoryManager.Build()
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI).setIp("192.168.2.227").setId(id)
                    deviceConnFactoryManager.setPort(9100).build()
                    threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })
                }
            }
        }
    }

    /**
     * Get device connection information
     *
     * @return Device connection information
     */
    private fun getConnDeviceInfo(): String {
        // Describes the open connection in the format of its method: for WIFI it returns
        // "WIFI\nIP: <ip>\tPort: 9100". It returns "" when the slot is empty, not connected, or
        // uses a method name not matched below.
        val deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        var info = ""
        if (null != deviceConnFactoryManager && deviceConnFactoryManager.connState) {
            if ("USB" == deviceConnFactoryManager.connMethod.toString()) {
                info = "USB\n"
                info += "USB Name: " + deviceConnFactoryManager.usbDevice().deviceName
            } else if ("WIFI" == deviceConnFactoryManager.connMethod.toString()) {
                info = "WIFI\n"
                info += "IP: " + deviceConnFactoryManager.ip + "\t"
                info += "Port: " + deviceConnFactoryManager.port
            } else if ("BLUETOOTH" == deviceConnFactoryManager.connMethod.toString()) {
                info = "BLUETOOTH\n"
                info += "MacAddress: " + deviceConnFactoryManager.macAddress
            } else if ("SERIAL_PORT" == deviceConnFactoryManager.connMethod.toString()) {
                info = "SERIAL_PORT\n"
                info += "Path: " + deviceConnFactoryManager.serialPortPath + "\t"
                info += "Baudrate: " + deviceConnFactoryManager.baudrate
            }
        }
        return info
    }

    /**
     * Order matters here: views and the progress dialog exist before anything uses them, payHdr
     * must be known before initData and the detail query, and generatePreview needs all three
     * lists loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("PaymentPreviewActivity", "onCreate()")
        setContentView(R.layout.activity_payment_preview)
        this.title = "Print Preview (P1)"
        initView()
        checkPermission()
        requestPermission()
        // Assigned after initView, so the progress dialog exists before this label does.
        tvConnState = findViewById<View>(R.id.tv_connState) as TextView
        initPrintMode()

        val intent = intent
        // Without extras payHdr stays a default Payment and transType stays empty, so the receipt
        // title line holds only spaces.
        if (intent.extras != null) {
            payHdr = intent.extras!!.get("payHdr") as Payment
            if (payHdr == null) {
                payHdr = Payment()
                Log.d("sample_dev", "failed to get object")
            }
            // Details are read from the temp table by the header id, so they match rows saved
            // under that id.
            payDtlList = dbManager.getAllPaymentDtl("temp_payment_dtl", payHdr.id)
            transType = "Official Receipt"
        }
        // Load company and customer info once the payment header is known
        initData()
        generatePreview()
        previewEditTxt.setText(previewTextString)
        // Prints the text built in onCreate, not whatever the user later types into
        // previewEditTxt.
        printData = previewTextString
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    /**
     * Closes every port in the shared manager array, not only slot id, then stops the pool and
     * drops the reference.
     */
    override fun onDestroy() {
        super.onDestroy()

        Log.e("PaymentPreviewActivity", "onDestroy()")

        //Disconnect all connected ports
        DeviceConnFactoryManager.closeAllPort()

        if (threadPool != null) {
            threadPool!!.stopThreadPool()
            threadPool = null
        }
    }

    /**
     * Paired with onStop so the receiver is registered exactly once per visible period;
     * unregistering a receiver that was never registered would throw.
     */
    override fun onStart() {
        super.onStart()

        val filter = IntentFilter(PrinterConstant.ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction("action_query_printer_state")
        filter.addAction("action_connect_state")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        this.registerReceiver(receiver, filter)
    }

    /**
     * Handles only an OK result from BluetoothDeviceListActivity: it closes any old port on slot
     * id, shows the progress dialog, and opens a new Bluetooth connection on the pool. The
     * receiver dismisses the dialog when a state broadcast arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PrinterConstant.BLUETOOTH_REQUEST_CODE) {
                // Closes the old port first so the manager built below does not leave a stale open
                // port on the same slot.
                closePort()
                connectProgress.show()
                // The device list returns the chosen printer's MAC address in the "address" extra;
                // data is assumed non-null when the result is OK.
                val address = data!!.getStringExtra("address")
                DeviceConnFactoryManager.Build()
                    .setId(id)
                    //Set connection method
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    //Set connection information for each method in turn
                    .setMacAddress(address)
                    .build()
                Log.d("PaymentPreviewActivity", "onActivityResult: 连接蓝牙$id")
                threadPool = ThreadPool.getInstantiation()
                threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })
            }
        }
    }



    /**
     * Sets up a modal progress dialog that cannot be dismissed by back or by an outside tap, so
     * only connection callbacks close it.
     */
    private fun initView() {
        previewEditTxt = findViewById(R.id.previewEditTxt)
        //INITIALIZE CONNECTION PROGRESS BAR
        connectProgress = ProgressDialog(this)
        connectProgress.setCancelable(false)
        connectProgress.setCanceledOnTouchOutside(false)
        connectProgress.setMessage("Loading....")
    }

    /**
     * Loads all company records and the customer records for the payment's customer.
     */
    private fun initData() {
        compInfoList = dbManager.getCompanyInfo()

        // sqlEscapeString quotes the code and doubles any inner quote, so the raw code cannot
        // break out of the literal; for example C'01 becomes 'C''01'.
        val custCode = DatabaseUtils.sqlEscapeString("${payHdr.cust_code}")
        // For cust_code C001 and company_id 3 this gives "WHERE cust_code = 'C001' AND branch_type
        // = 'B' AND company_id = 3"; company_id is inserted without quoting.
        val whereClause = "WHERE cust_code = $custCode AND branch_type = 'B' AND company_id = ${payHdr.company_id}"
        custInfoList = dbManager.getCustomerInfo(whereClause, "")
    }

    private fun initPrintMode() {
        val printModes = ArrayList<String>()
        printModes.add(this.getString(R.string.str_escmode))
        printModes.add(this.getString(R.string.str_tscmode))
        printModes.add(this.getString(R.string.str_cpclmode))
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, printModes)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
    }

    /**
     * Builds the receipt in this order: title block, company blocks, customer, dates and remarks,
     * payment details, invoice lines, signature area. Most pieces start with a newline, so each
     * one begins on its own line.
     */
    private fun generatePreview(){
        val date : String
        // java.time exists only from API 26, so older devices use SimpleDateFormat; both branches
        // use the same pattern and yield the same 19-character timestamp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            date = current.format(formatter)
        } else {
            val currentDate = Date()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            date = dateFormat.format(currentDate)
        }

        previewTextString += addDashLine()
        previewTextString += addNextLine()
        // Any is_cancelled value other than 0 prints the void title in place of transType.
        previewTextString += addTitle(if (payHdr.is_cancelled == 0) transType else "  Void Receipt")
        previewTextString += addNextLine()
        previewTextString += addDashLine()

        for (info in compInfoList) {
            previewTextString += "\n"
            previewTextString += info.company_name
            previewTextString += "\n"
            previewTextString += "( ${info.reg_no} )"

            // Company address lines are skipped when empty or when they hold the literal text
            // "null"; customer address lines below check only for emptiness.
            if (info.address_1.isNotEmpty() && info.address_1 != "null")
                previewTextString += "\n${info.address_1}"

            if (info.address_2.isNotEmpty() && info.address_2 != "null")
                previewTextString += "\n${info.address_2}"

            if (info.address_3.isNotEmpty() && info.address_3 != "null")
                previewTextString += "\n${info.address_3}"

            if (info.address_4.isNotEmpty() && info.address_4 != "null")
                previewTextString += "\n${info.address_4}"
            
            previewTextString += "\nPhone  : ${info.phone}"
            previewTextString += "\nFax    : ${info.fax}"
            previewTextString += addNextLine()
        }

        previewTextString += addNextLine()
        previewTextString += "Received From :"
        previewTextString += "\n( ${payHdr.cust_code} )"
        previewTextString += "\n${payHdr.cust_name}"
        // Only the first customer record is printed
        for (info in custInfoList) {
            if (info.address1.isNotEmpty())
                previewTextString += "\n${info.address1}"

            if (info.address2.isNotEmpty())
                previewTextString += "\n${info.address2}"

            if (info.address3.isNotEmpty())
                previewTextString += "\n${info.address3}"

            if (info.address4.isNotEmpty())
                previewTextString += "\n${info.address4}"
            break
        }

        previewTextString += addNextLine()
        previewTextString += "\nDate        : ${payHdr.created_at}"
        previewTextString += "\nPrinted On  : $date"

        if (payHdr.description.isNotEmpty())
            previewTextString += "\nDescription : ${payHdr.description}"

        if (payHdr.remark1.isNotEmpty())
            previewTextString += "\nRemark      : ${payHdr.remark1}"

        previewTextString += addDashLine()
        previewTextString += addNextLine()
        previewTextString += addTitle("PAYMENT DETAILS")
        previewTextString += addNextLine()
        previewTextString += addDashLine()
        previewTextString += "\nReceipt No.      : ${payHdr.trans_no}"
        previewTextString += "\nPayment Type     : ${payHdr.payment_method}"

        // Reference number and date are printed for every journal except exactly "CASH", so a
        // lowercase "cash" still prints them.
        if (payHdr.journal != "CASH") {
            previewTextString += "\nReference No.    : ${payHdr.cheque_number}"
            previewTextString += "\nReference Date   : ${payHdr.cheque_date}"
        }

        previewTextString += addNextLine()
        // "%.2f" rounds to two decimals in the device's default locale, so 1234.5 prints as
        // 1234.50, and some locales print a comma instead of the point.
        previewTextString += "\nTotal Amount     : ${"%.2f".format(payHdr.total_amt)}"
        previewTextString += "\nUnapplied Amount : ${"%.2f".format(payHdr.unapplied_amt)}"
        previewTextString += addNextLine()
        // Each detail adds two lines and a blank line; with an empty payDtlList the section goes
        // straight to the closing dash line.
        for (dtl in payDtlList) {
            previewTextString += "\nInvoice No.      : ${dtl.ko_trans_no}"
            previewTextString += "\nPayment Amount   : ${"%.2f".format(dtl.ko_pay_amt)}"
            previewTextString += addNextLine()
        }

        // Trailing blank lines after the signature line feed paper past the printed text.
        previewTextString += addDashLine()
        previewTextString += addNextLine()
        previewTextString += addNextLine()
        previewTextString += addNextLine()
        previewTextString += "Customer"
        previewTextString += addNextLine()
        previewTextString += "Signature: _____________________________________"
        previewTextString += addNextLine()
        previewTextString += addNextLine()
        previewTextString += addNextLine()
        previewTextString += addNextLine()
    }
    
    private fun addNextLine(): String {
        return "\n";
    }

    private fun addSingleDashLine(): String {
        return "\n------------------------------------------------"
    }

    private fun addDashLine(): String {
        return "\n================================================";
    }

    private fun addExtraSpace(): String {
        return "      ";
    }

    /**
     * Indents the title with a fixed run of spaces; it does not measure the title, so long titles
     * are not centred.
     */
    private fun addTitle(type: String): String {
        return "\n                $type"
    }

    /**
     * Adds each permission from permissions that is not granted to mPermissions; it must run
     * before requestPermission, which reads that list.
     */
    private fun checkPermission() {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                mPermissions.add(permission)
            }
        }
    }

    /**
     * Requests under REQUEST_CODE only when at least one permission is missing, so the system
     * dialog is skipped when all are granted.
     */
    private fun requestPermission() {
        if (mPermissions.size > 0) {
            val mPermissionsString = arrayOfNulls<String>(mPermissions.size)
            ActivityCompat.requestPermissions(this, mPermissions.toTypedArray(), REQUEST_CODE)
        }
    }

    /**
     * Opens the Bluetooth device list; the chosen device comes back through onActivityResult under
     * BLUETOOTH_REQUEST_CODE.
     */
    fun btnBluetoothConn(view: View) {
        val intent = Intent(this, BluetoothDeviceListActivity::class.java)
        startActivityForResult(intent, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }

    private fun connectToBluetooth() {
        val intent = Intent(this, BluetoothDeviceListActivity::class.java)
        startActivityForResult(intent, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }

    /**
     * A confirmed payment prints at once if slot id is connected, or else starts Bluetooth
     * selection. An unconfirmed payment first asks for confirmation, which also saves is_confirm.
     */
    fun btnReceiptPrint(view: View) {
        if (payHdr.is_confirm != 0) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                threadPool = ThreadPool.getInstantiation()
                // The send runs on the pool thread. A printer in a command mode other than ESC
                // gets no data, and a message to mHandler reports the error on the UI thread.
                threadPool!!.addTask(Runnable {
                    val deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                    if (deviceConnFactoryManager.currentPrinterCommand == PrinterCommand.ESC) {
                        sendReceiptWithResponse()
                    } else mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                })
            } else {
                Utils.toast(this, getString(R.string.str_cann_printer))
                connectToBluetooth()
            }
        }
        else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Print Confirmation")
            builder.setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this payment.")
                .setCancelable(false)
                .setPositiveButton("Confirm") { _, _ ->
                    payHdr.is_confirm = 1

                    val values = ContentValues()
                    values.put("is_confirm", payHdr.is_confirm)
                    // Writes the confirmed flag to temp_payment for this id, so from then on the
                    // print button skips this dialog.
                    dbManager.updateTableRow("temp_payment", values, "id = ?", payHdr.id.toString())

                    // When already connected, confirming only saves the flag and prints nothing;
                    // printing needs another tap on the button.
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                        return@setPositiveButton
                    } else {
                        Utils.toast(this, getString(R.string.str_cann_printer))
                        connectToBluetooth()
                    }
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.cancel()
                }
            val alert = builder.create()
            alert.show()
        }


    }

    /**
     * The disconnect runs in mHandler from a message rather than inline, and only when slot id is
     * currently connected.
     */
    fun btnDisConn(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
            mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget()
        } else {
            Utils.toast(this, getString(R.string.str_cann_printer))
        }
    }

    /**
     * Sends the status query that matches the printer's current command language; a printer in any
     * other mode gets nothing.
     */
    fun btnPrinterState(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
            // whichFlag is set before the query is sent, so DeviceConnFactoryManager reads it when
            // the reply arrives.
            DeviceConnFactoryManager.whichFlag = true
            ThreadPool.getInstantiation().addTask(Runnable {
                val byteVector = Vector<Byte>(esc.size)
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.ESC) {
                    for (b in esc) {
                        byteVector.add(b)
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(byteVector)
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.TSC) {
                    for (b in tsc) {
                        byteVector.add(b)
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(byteVector)
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.CPCL) {
                    for (b in cpcl) {
                        byteVector.add(b)
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(byteVector)
                }
            })
        } else {
            Utils.toast(this, getString(R.string.str_cann_printer))
        }
    }

    /**
     * Clears the reader before closing, then nulls mPort, so the slot holds no closed port that a
     * later openPort or send could reuse.
     */
    private fun closePort() {
        if (null != DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] && null != DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader = null
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }

    /**
     * Builds one ESC job: reset the printer, font A with all four flags off, left alignment, the
     * receipt text, then a status query so the printer replies after printing. Only
     * btnReceiptPrint calls it, on a pool thread, after checking the printer is in ESC mode.
     */
    private fun sendReceiptWithResponse() {
        val escCmd = EscCommand()
        escCmd.addInitializePrinter()
        escCmd.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
        escCmd.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        escCmd.addText(printData)

        escCmd.addUserCommand(byteArrayOf(29, 114, 1))//Query print status

        val data = escCmd.command
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.payment_preview_menu, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        return true;
    }


    /**
     * Back presses do nothing, so the screen is left only through the done menu item.
     */
    override fun onBackPressed() {

    }

    /**
     * The done item returns to the MainActivity already in the task: CLEAR_TOP removes the
     * activities above it and SINGLE_TOP passes it the EXIT extra through onNewIntent instead of
     * creating a new instance.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("EXIT", true)
                startActivityForResult(intent, END_PAY_REQUEST)
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The three message codes drive mHandler; REQUEST_CODE tags the permission request.
     */
    companion object {
        private const val TAG = "PaymentPreviewActivity"
        private const val REQUEST_CODE = 4
        private const val CONN_PRINTER = 0x12
        private const val CONN_STATE_DISCONN = 0x007
        private const val PRINTER_COMMAND_ERROR = 0x008
    }
}
