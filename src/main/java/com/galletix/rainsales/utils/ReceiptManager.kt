/*
 * Builds the text of a sales or invoice receipt from a transaction, its line items, its payments
 * and company details, either as one plain string for a fixed-width printer or as an ESC/POS
 * command stream. The two string builders return their result and change no fields; they only read
 * isShowItemRmk1. generateReceiptTwoStr instead writes through addText into printStr and
 * printCommand, so initPrint must run first and the caller reads both fields afterwards. All three
 * builders follow the same order: header and company block, customer and delivery addresses, dates
 * and numbers, item table, totals, an optional payment section, then signature and feed lines.
 * Small helpers return the separator, title and newline fragments that the builders append.
 */
package com.galletix.rainsales.utils

import android.os.Build
import com.printer.command.EscCommand
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlin.experimental.or

/**
 * Callers reach this class through getInstance, so one ReceiptManager is shared by every caller in
 * the process, and with it printStr, printCommand and the isShowItemRmk1 setting.
 */
class ReceiptManager {
    companion object {
        /**
         * Created lazily on the first getInstance call and kept for the life of the process.
         */
        private var instance: ReceiptManager? = null

        /**
         * Synchronized on the companion, so two threads calling at once still get the same
         * instance; the !! holds because the null branch has just assigned it.
         */
        @Synchronized
        fun getInstance(): ReceiptManager {
            if (instance == null) {
                instance = ReceiptManager()
            }
            return instance!!
        }
    }

    /**
     * When true, each item's non-empty remark_dtl1 is printed on its own line under the stock code
     * in all three builders; set it before calling a builder.
     */
    var isShowItemRmk1: Boolean = true
    /**
     * Plain-text copy of everything passed to addText since the last initPrint; alignment, bold
     * and print-mode commands go only into printCommand, not into this string.
     */
    lateinit var printStr: String

    /**
     * ESC/POS command buffer filled by generateReceiptTwoStr; reading it, or calling any of the
     * setters, before initPrint throws, because the lateinit property has not been assigned yet.
     */
    lateinit var printCommand: EscCommand

    /**
     * Returns the receipt as one string framed by '=' separator lines, with a five-column item row
     * that also shows the tax rate; it touches neither printStr nor printCommand, so it can run
     * without initPrint.
     */
    fun generateReceiptString(transType: String,
                              trans: Trans,
                              transDtlList: ArrayList<TransDtl>,
                              payList: ArrayList<Payment>,
                              compInfoList: ArrayList<CompanyInfo>)
    :String{
        var receiptStr = ""
        // Both branches use the same pattern and read the device clock in its default time zone;
        // java.time is used only from API 26, and older devices fall back to SimpleDateFormat.
        val dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        }
        else {
            @Suppress("DEPRECATION")
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        }
        receiptStr += addDashLine()
        receiptStr += addNextLine()
        // A trans_type of 3 or 4 always prints the title Invoice; any other type prints the
        // transType argument as given.
        receiptStr += if (trans.trans_type == 3 || trans.trans_type == 4) addTitle("Invoice")
        else addTitle(transType)
        receiptStr += addNextLine()
        receiptStr += addDashLine()
        // Every company in the list is printed in order; address lines that are empty or hold the
        // literal text "null" are skipped, while phone and fax are always printed, even when
        // blank.
        for (compInfo in compInfoList) {
            receiptStr += "\n" + compInfo.company_name
            receiptStr += "\n( " + compInfo.reg_no + " )"
            if (compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null")
                receiptStr += "\n" + compInfo.address_1
            if (compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null")
                receiptStr += "\n" + compInfo.address_2
            if (compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null")
                receiptStr += "\n" + compInfo.address_3
            if (compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null")
                receiptStr += "\n" + compInfo.address_4
            receiptStr += "\nPhone  : " + compInfo.phone
            receiptStr += "\nFax    : " + compInfo.fax
            receiptStr += addNextLine()
        }
        // Unlike the company block, customer and delivery addresses are only tested for emptiness,
        // and each group ends with a blank line even when all four fields are empty.
        receiptStr += "\n( " + trans.cust_code + " )"
        receiptStr += "\n" + trans.cust_name
        if (trans.address1.isNotEmpty())
            receiptStr += "\n" + trans.address1
        if (trans.address2.isNotEmpty())
            receiptStr += "\n" + trans.address2
        if (trans.address3.isNotEmpty())
            receiptStr += "\n" + trans.address3
        if (trans.address4.isNotEmpty())
            receiptStr += "\n" + trans.address4
        receiptStr += addNextLine()
        if (trans.d_address1.isNotEmpty())
            receiptStr += "\n" + trans.d_address1
        if (trans.d_address2.isNotEmpty())
            receiptStr += "\n" + trans.d_address2
        if (trans.d_address3.isNotEmpty())
            receiptStr += "\n" + trans.d_address3
        if (trans.d_address4.isNotEmpty())
            receiptStr += "\n" + trans.d_address4
        receiptStr += addNextLine()
        receiptStr += "\nOrder Date : " + trans.created_at
        receiptStr +=  "\nPrinted On : " + dateFormat

        // Uses the same type test as the title, so an Invoice heading and the Invoice No. label
        // always appear together.
        receiptStr += if (trans.trans_type == 3 || trans.trans_type == 4)
            "\nInvoice No.: " + trans.trans_no
        else
            "\nTrans No.  : " + trans.trans_no

        // A remark longer than 35 characters is split once. The first 35 characters follow the
        // 13-character "Remark     : " label. The rest, whatever its length, goes on the next
        // line, indented 13 spaces so it starts under the value. A 50-character remark gives lines
        // of 35 and 15 characters.
        if (trans.remark1.isNotEmpty()) {
            val maxSize = 35
            if (trans.remark1.length <= maxSize)
                receiptStr += "\nRemark     : " + trans.remark1
            else {
                receiptStr += "\nRemark     : "
                receiptStr += trans.remark1.substring(0,maxSize)

                receiptStr += "\n             "
                receiptStr +=trans.remark1.substring(maxSize,trans.remark1.length)
            }
        }

        receiptStr += addDashLine()
        receiptStr += "\nNo Description"
        receiptStr += "\n   Item/Remark"
        receiptStr += "\n   Qty    Price    Disc.    Total     Rate"
        receiptStr += addDashLine()

        // i is the 1-based row number printed before each description.
        var i = 1
        transDtlList.forEach {
            val maxSize = 35
            // A description over 35 characters is split the same way as the remark, but the
            // continuation line is indented by one space only.
            if (it.description.length <= maxSize)
                receiptStr += "\n " + i + " " + it.description
            else  {
                receiptStr += "\n " + i + " "
                receiptStr += it.description.substring(0,maxSize)
                receiptStr += "\n "
                receiptStr +=it.description.substring(maxSize,it.description.length)
            }

            receiptStr += "\n   " + it.stock_code
            if (isShowItemRmk1) {
                if (it.remark_dtl1.isNotEmpty())
                    receiptStr += "\n   " + it.remark_dtl1
            }

            if (it.barcode.isNotEmpty())
                receiptStr += "\n   " + it.barcode

            // Widths 6, 9, 8 and 10 line the amounts up under the Qty, Price, Disc. and Total
            // headings. For quantity 2, price 12.5, discount 1 and total 24 the row reads "  2.00
            // 12.50    1.00     24.00", followed by five spaces and the tax rate. String.format
            // uses the default locale for the decimal separator.
            receiptStr += String.format("\n%6.2f", it.quantity)
            receiptStr += String.format("%9.2f", it.unit_price)
            receiptStr += String.format("%8.2f", it.disc_total_amt)
            receiptStr += String.format("%10.2f", it.tax_inc_amt)
            receiptStr += "     " + it.tax_rate

            i++
        }
        receiptStr += addDashLine()
        // Each amount is right-aligned in 15 characters after "RM", so the three totals line up;
        // bef_tax_amt is printed as Total and five_cent_adj as Rounding, before total_amt.
        receiptStr += String.format("\nTotal         : RM" + "%15.2f" , trans.bef_tax_amt)
        receiptStr += String.format("\nRounding      : RM" + "%15.2f" , trans.five_cent_adj)
        receiptStr += String.format("\nTotal Payable : RM" + "%15.2f" , trans.total_amt)
        receiptStr += addDashLine()
        // The payment section appears only for trans_type 3 or 4, when the transaction's
        // is_cancelled is 0 and payList has at least one entry.
        if ((trans.trans_type == 3 || trans.trans_type == 4) && trans.is_cancelled == 0
           && payList.size > 0) {
            receiptStr += addNextLine()
            receiptStr += addDashLine()
            receiptStr += addNextLine()
            receiptStr += addTitle("Payment")
            receiptStr += addNextLine()
            receiptStr += addDashLine()

            var i2 = 1
            payList.forEach {
                // Cancelled payments are not printed, but i2 counts every list position, so the
                // blank line after a cancelled entry is still added unless it is the last one. For
                // three payments, blank lines follow positions 1 and 2 only.
                if (it.is_cancelled == 0) {
                    receiptStr += "\nReceipt No.       : " + it.trans_no
                    receiptStr += "\nReceipt Type      : " + it.payment_method
                    // The reference number and date are printed only for journals other than
                    // "CASH", and each only when its field is non-empty.
                    if (it.journal != "CASH") {
                        if (it.cheque_number.isNotEmpty()) {
                            receiptStr += "\nReference No      : " + it.cheque_number
                        }
                        if (it.cheque_date.isNotEmpty()) {
                            receiptStr +=  "\nReference Date    : " + it.cheque_date
                        }
                    }
                    receiptStr += "\nPay to Invoice No.: " + it.doc_trans_no
                    receiptStr += String.format("\nPayment Amount    : RM %.2f" , it.total_amt)
                }
                if (i2 != payList.size) {
                    receiptStr += addNextLine()
                }
                i2++
            }
            receiptStr += addDashLine()
        }
        // Blank lines leave space between the last section and the signature line, and the
        // newlines after it extend the paper past the signature.
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()

        receiptStr += "Customer"
        receiptStr += addNextLine()
        receiptStr += "Signature: _____________________________________"

        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()


        return receiptStr
    }

    /**
     * Takes the same data and order as generateReceiptString but uses '-' separators, "Bill To"
     * and "Deliver To" labels, four wider item columns without the tax rate, indented totals and a
     * closing thank-you note. Like generateReceiptString, it returns a string and leaves printStr
     * and printCommand alone.
     */
    fun generateReceiptTwoString(transType: String,
                                 trans: Trans,
                                 transDtlList: ArrayList<TransDtl>,
                                 payList: ArrayList<Payment>,
                                 compInfoList: ArrayList<CompanyInfo>)
            :String{
        var receiptStr = ""
        val dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        }
        else {
            @Suppress("DEPRECATION")
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        }
        receiptStr += addSingleDashLine()
        receiptStr += if (trans.trans_type == 3 || trans.trans_type == 4) addTitle("Invoice")
        else addTitle(transType)
        receiptStr += addSingleDashLine()
        for (compInfo in compInfoList) {
            receiptStr += "\n" + compInfo.company_name
            receiptStr += "\n( " + compInfo.reg_no + " )"
            if (compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null")
                receiptStr += "\n" + compInfo.address_1
            if (compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null")
                receiptStr += "\n" + compInfo.address_2
            if (compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null")
                receiptStr += "\n" + compInfo.address_3
            if (compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null")
                receiptStr += "\n" + compInfo.address_4
            receiptStr += "\nPhone      : " + compInfo.phone
            receiptStr += "\nFax        : " + compInfo.fax
            receiptStr += addNextLine()
        }
        receiptStr += "\n( " + trans.cust_code + " )"
        receiptStr += "\n" + trans.cust_name
        if (trans.address1.isNotEmpty())
            receiptStr += "\nBill To    : " + trans.address1
        if (trans.address2.isNotEmpty())
            receiptStr += "\n             " + trans.address2
        if (trans.address3.isNotEmpty())
            receiptStr += "\n             " + trans.address3
        if (trans.address4.isNotEmpty())
            receiptStr += "\n             " + trans.address4
        receiptStr += addNextLine()
        if (trans.d_address1.isNotEmpty())
            receiptStr += "\nDeliver To : " + trans.d_address1
        if (trans.d_address2.isNotEmpty())
            receiptStr += "\n             " + trans.d_address2
        if (trans.d_address3.isNotEmpty())
            receiptStr += "\n             " + trans.d_address3
        if (trans.d_address4.isNotEmpty())
            receiptStr += "\n             " + trans.d_address4
        receiptStr += addNextLine()
        receiptStr += "\nOrder Date : " + trans.created_at
        receiptStr +=  "\nPrinted On : " + dateFormat

        receiptStr += if (trans.trans_type == 3 || trans.trans_type == 4)
            "\nInvoice No.: " + trans.trans_no
        else
            "\nTrans No.  : " + trans.trans_no

        if (trans.remark1.isNotEmpty()) {
            val maxSize = 35
            if (trans.remark1.length <= maxSize)
                receiptStr += "\nRemark     : " + trans.remark1
            else {
                receiptStr += "\nRemark     : "
                receiptStr += trans.remark1.substring(0,maxSize)

                receiptStr += "\n             "
                receiptStr +=trans.remark1.substring(maxSize,trans.remark1.length)
            }
        }

        receiptStr += addSingleDashLine()
        receiptStr += "\nNo Description"
        receiptStr += "\n   Item/Remark"
        receiptStr += "\n   Qty        Price        Disc.       Total(RM)"
        receiptStr += addSingleDashLine()

        var i = 1
        transDtlList.forEach {
            val maxSize = 35
            if (it.description.length <= maxSize)
                receiptStr += "\n " + i + " " + it.description
            else  {
                receiptStr += "\n " + i + " "
                receiptStr += it.description.substring(0,maxSize)
                receiptStr += "\n "
                receiptStr +=it.description.substring(maxSize,it.description.length)
            }

            receiptStr += "\n   " + it.stock_code
            if (isShowItemRmk1) {
                if (it.remark_dtl1.isNotEmpty())
                    receiptStr += "\n   " + it.remark_dtl1
            }

            if (it.barcode.isNotEmpty())
                receiptStr += "\n   " + it.barcode

            // Widths 6, 13, 12 and 13 make a 44-character row under the Qty, Price, Disc. and
            // Total(RM) headings. For quantity 1, price 10, discount 0 and total 10 it reads "
            // 1.00        10.00        0.00        10.00".
            receiptStr += String.format("\n%6.2f", it.quantity)
            receiptStr += String.format("%13.2f", it.unit_price)
            receiptStr += String.format("%12.2f", it.disc_total_amt)
            receiptStr += String.format("%13.2f", it.tax_inc_amt)

            i++
        }
        receiptStr += addSingleDashLine()
        // Same three totals as in generateReceiptString, each moved right by a run of leading
        // spaces, with the amounts still right-aligned in 15 characters.
        receiptStr += String.format("\n           Total         : RM" + "%15.2f" , trans.bef_tax_amt)
        receiptStr += String.format("\n           Rounding      : RM" + "%15.2f" , trans.five_cent_adj)
        receiptStr += String.format("\n           Total Payable : RM" + "%15.2f" , trans.total_amt)
        receiptStr += addSingleDashLine()
        if ((trans.trans_type == 3 || trans.trans_type == 4) && trans.is_cancelled == 0
            && payList.size > 0) {
            receiptStr += addNextLine()
            receiptStr += addSingleDashLine()
            receiptStr += addTitle("Payment")
            receiptStr += addSingleDashLine()

            var i2 = 1
            payList.forEach {
                if (it.is_cancelled == 0) {
                    receiptStr += "\nReceipt No.       : " + it.trans_no
                    receiptStr += "\nReceipt Type      : " + it.payment_method
                    if (it.journal != "CASH") {
                        if (it.cheque_number.isNotEmpty()) {
                            receiptStr += "\nReference No      : " + it.cheque_number
                        }
                        if (it.cheque_date.isNotEmpty()) {
                            receiptStr +=  "\nReference Date    : " + it.cheque_date
                        }
                    }
                    receiptStr += "\nPay to Invoice No.: " + it.doc_trans_no
                    receiptStr += String.format("\nPayment Amount    : RM %.2f" , it.total_amt)
                }
                if (i2 != payList.size) {
                    receiptStr += addNextLine()
                }
                i2++
            }
            receiptStr += addSingleDashLine()
        }
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += "Customer"
        receiptStr += addNextLine()
        receiptStr += "Signature: _____________________________________"
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        // Unlike generateReceiptString, this version ends with a Thank You title, indented by
        // addTitle, and a two-line note that no signature is required, followed by feed lines.
        receiptStr += addTitle("Thank You!")
        receiptStr += addNextLine()
        receiptStr += "\n       This is a computer generate invoice -"
        receiptStr += "\n             no signature is required."
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()
        receiptStr += addNextLine()


        return receiptStr
    }

    /**
     * Writes the receipt into printCommand as ESC/POS commands and copies its text into printStr.
     * It returns nothing, so call initPrint before it and read printCommand or printStr
     * afterwards. Alignment and print-mode commands affect all text added after them until
     * changed, which is why most text calls set the alignment again first.
     */
    fun generateReceiptTwoStr(transType: String,
                                 trans: Trans,
                                 transDtlList: ArrayList<TransDtl>,
                                 payList: ArrayList<Payment>,
                                 compInfoList: ArrayList<CompanyInfo>)
    {
        // Starts from font A with every print-mode option off, whatever earlier commands in the
        // buffer selected.
        setPrintMode(1)
        val dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        }
        else {
            @Suppress("DEPRECATION")
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        }

        // Only the first company entry is printed
        compInfoList.firstOrNull()?.let { compInfo ->
            setAlignment(PrinterAlignment.AlignToCenter) ; setBold() ; addText("\n" + compInfo.company_name)
            // setBold replaces the print mode with only the emphasized bit set. The company name
            // and registration number print bold until setPrintMode(1), just below, resets the
            // mode for the address lines.
            setAlignment(PrinterAlignment.AlignToCenter) ; setBold() ; addText("\n( " + compInfo.reg_no + " )")
            setPrintMode(1)
            setAlignment(PrinterAlignment.AlignToCenter) ; if (compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null") addText("\n" + compInfo.address_1)
            setAlignment(PrinterAlignment.AlignToCenter) ; if (compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null") addText("\n" + compInfo.address_2)
            setAlignment(PrinterAlignment.AlignToCenter) ; if (compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null") addText("\n" + compInfo.address_3)
            setAlignment(PrinterAlignment.AlignToCenter) ; if (compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null") addText("\n" + compInfo.address_4)
            setAlignment(PrinterAlignment.AlignToCenter) ; addText("\nPhone : " + compInfo.phone)
            setAlignment(PrinterAlignment.AlignToCenter) ; addText("\nFax   : " + compInfo.fax)
            setAlignment(PrinterAlignment.AlignToCenter) ; addText(addNextLine())
        }
        addText(addNextLine())
        // The heading is bold and upper-cased; the setPrintMode(1) after it returns to normal text
        // for the customer details.
        setAlignment(PrinterAlignment.AlignToCenter) ; setBold()
        val heading = if (trans.trans_type == 3 || trans.trans_type == 4) "Invoice".toUpperCase()
        else transType.toUpperCase()
        addText(heading)
        setPrintMode(1)
        addText(addNextLine())
        addText("\n( " + trans.cust_code + " )")
        addText("\n" + trans.cust_name)
        // add holds the label for the next printed line. It is "Bill To    : " until the first
        // non-empty address line is printed, then 13 spaces, so the label appears once, on
        // whichever of the four lines comes first. With address1 empty, for example, it goes on
        // address2.
        var add = "Bill To    : "
        if (trans.address1.isNotEmpty()) {
            // Each address line longer than 35 characters is split once, with the rest on an extra
            // line indented 13 spaces under the value; a 40-character line gives 35 plus 5.
            val maxSize = 35
            if (trans.address1.length <= maxSize)
                addText("\n" + add + trans.address1)
            else {
                addText("\n" + add + trans.address1.substring(0,maxSize))
                addText("\n             " + trans.address1.substring(maxSize,trans.address1.length))
            }
            add = "             "
        }
        if (trans.address2.isNotEmpty()) {
            val maxSize = 35
            if (trans.address2.length <= maxSize)
                addText("\n" + add + trans.address2)
            else {
                addText("\n" + add + trans.address2.substring(0,maxSize))
                addText("\n             " + trans.address2.substring(maxSize,trans.address2.length))
            }
            add = "             "
        }
        if (trans.address3.isNotEmpty()) {
            val maxSize = 35
            if (trans.address3.length <= maxSize)
                addText("\n" + add + trans.address3)
            else {
                addText("\n" + add + trans.address3.substring(0,maxSize))
                addText("\n             " + trans.address3.substring(maxSize,trans.address3.length))
            }
            add = "             "
        }
        if (trans.address4.isNotEmpty()) {
            val maxSize = 35
            if (trans.address4.length <= maxSize)
                addText("\n" + add + trans.address4)
            else {
                addText("\n" + add + trans.address4.substring(0,maxSize))
                addText("\n             " + trans.address4.substring(maxSize,trans.address4.length))
            }
        }

        // The label resets to "Deliver To : " so the delivery block gets its own label by the same
        // first-non-empty rule.
        add = "Deliver To : "
        if (trans.d_address1.isNotEmpty()) {
            val maxSize = 35
            if (trans.d_address1.length <= maxSize)
                addText("\n" + add + trans.d_address1)
            else {
                addText("\n" + add + trans.d_address1.substring(0,maxSize))
                addText("\n             " + trans.d_address1.substring(maxSize,trans.d_address1.length))
            }
            add = "             "
        }
        if (trans.d_address2.isNotEmpty()) {
            val maxSize = 35
            if (trans.d_address2.length <= maxSize)
                addText("\n" + add + trans.d_address2)
            else {
                addText("\n" + add + trans.d_address2.substring(0,maxSize))
                addText("\n             " + trans.d_address2.substring(maxSize,trans.d_address2.length))
            }
            add = "             "
        }
        if (trans.d_address3.isNotEmpty()) {
            val maxSize = 35
            if (trans.d_address3.length <= maxSize)
                addText("\n" + add + trans.d_address3)
            else {
                addText("\n" + add + trans.d_address3.substring(0,maxSize))
                addText("\n             " + trans.d_address3.substring(maxSize,trans.d_address3.length))
            }
            add = "             "
        }
        if (trans.d_address4.isNotEmpty()) {
            val maxSize = 35
            if (trans.d_address4.length <= maxSize)
                addText("\n" + add + trans.d_address4)
            else {
                addText("\n" + add + trans.d_address4.substring(0,maxSize))
                addText("\n             " + trans.d_address4.substring(maxSize,trans.d_address4.length))
            }
        }

        // Here the printed time comes before the transaction date, which is labelled Trans Date
        // rather than Order Date.
        addText("\nPrinted On : " + dateFormat)
        addText("\nTrans Date : " + trans.created_at)

        if (trans.trans_type == 3 || trans.trans_type == 4)
            addText("\nInvoice No.: " + trans.trans_no)
        else
            addText("\nTrans No.  : " + trans.trans_no)

        if (trans.remark1.isNotEmpty()) {
            // In this builder the remark splits at 40 characters rather than 35.
            val maxSize = 40
            if (trans.remark1.length <= maxSize)
                addText("\nRemark     : " + trans.remark1)
            else {
                addText("\nRemark     : " + trans.remark1.substring(0,maxSize))
                addText("\n             " + trans.remark1.substring(maxSize,trans.remark1.length))
            }
        }

        addText(addSingleDashLine())
        addText("\nNo  Item / Remark / Barcode")
        addText("\n    Qty      UOM      Unit Price        SubTotal")
        addText("")
        addText(addSingleDashLine())
        var i = 1
        // Sum of disc_total_amt over all items, used below to decide whether a discount breakdown
        // is printed.
        var totalDisc = 0.0
        transDtlList.forEach {
            // Rows show the stock code instead of the description, so there is no description
            // wrapping here.
            addText("\n " + i + " " + it.stock_code)
            if (isShowItemRmk1) {
                if (it.remark_dtl1.isNotEmpty())
                    addText("\n   " + it.remark_dtl1)
            }
            if (it.barcode.isNotEmpty())
                addText("\n   " + it.barcode)

            // Quantity is printed with no decimals, UOM right-aligned in 10 characters and both
            // amounts in 16, which makes a 48-character row. The SubTotal column adds the discount
            // back, so an item with tax_inc_amt 45 and disc_total_amt 5 shows 50.00.
            addText(String.format("\n%6.0f", it.quantity))
            addText(String.format("%10s", it.uom))
            addText(String.format("%16.2f", it.unit_price))
            addText(String.format("%16.2f", (it.tax_inc_amt + it.disc_total_amt)))
            totalDisc += it.disc_total_amt
            i++
        }

        addText(addSingleDashLine())
        // With discounts, the block shows the gross figure, the discount and the net figure; for
        // bef_tax_amt 90 and totalDisc 10 it prints 100.00, -10.00 and 90.00. "RM -" plus a
        // 13-wide field gives the same 17 characters as "RM" plus 15, so the amounts stay aligned.
        // Without discounts, only the net SubTotal line appears.
        if (totalDisc > 0.0) {
            // Right justification is sent again before each line and carries over to later text
            // until another alignment call.
            setAlignment(PrinterAlignment.AlignToRight)
            addText(String.format("\nSubTotal      : RM" + "%15.2f", trans.bef_tax_amt + totalDisc))
            setAlignment(PrinterAlignment.AlignToRight)
            addText(String.format("\nDiscount      : RM -" + "%13.2f", totalDisc))
            setAlignment(PrinterAlignment.AlignToRight)
            addText(String.format("\nSubTotal      : RM" + "%15.2f", trans.bef_tax_amt))
        } else {
            setAlignment(PrinterAlignment.AlignToRight)
            addText(String.format("\nSubTotal      : RM" + "%15.2f", trans.bef_tax_amt))
        }
        setAlignment(PrinterAlignment.AlignToRight)
        addText(String.format("\nRounding      : RM" + "%15.2f", trans.five_cent_adj))
        setAlignment(PrinterAlignment.AlignToRight)
        addText(String.format("\nTotal Amount  : RM" + "%15.2f" , trans.total_amt))
        setAlignment(PrinterAlignment.AlignToRight)
        addText(addSingleDashLine())

        // Same payment rules as the string builders: trans_type 3 or 4, not cancelled, and at
        // least one payment. Cancelled payments are skipped but still count toward the blank-line
        // separator.
        if ((trans.trans_type == 3 || trans.trans_type == 4) && trans.is_cancelled == 0
            && payList.size > 0) {
            addText(addNextLine())
            addText(addSingleDashLine())
            addText(addNextLine())
            setAlignment(PrinterAlignment.AlignToCenter)
            addText("Payment".toUpperCase())
            addText(addSingleDashLine())

            var i2 = 1
            payList.forEach {
                if (it.is_cancelled == 0) {
                    addText("\nReceipt No.       : " + it.trans_no)
                    addText("\nReceipt Type      : " + it.payment_method)
                    if (it.journal != "CASH") {
                        if (it.cheque_number.isNotEmpty()) {
                            addText("\nReference No      : " + it.cheque_number)
                        }
                        if (it.cheque_date.isNotEmpty()) {
                            addText("\nReference Date    : " + it.cheque_date)
                        }
                    }
                    addText("\nPay to Invoice No.: " + it.doc_trans_no)
                    addText(String.format("\nPayment Amount    : RM %.2f" , it.total_amt))
                }
                if (i2 != payList.size) {
                    addText(addNextLine())
                }
                i2++
            }
            addText(addSingleDashLine())
        }
        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())

        // The signature underline is printed before its caption, the reverse of the order used in
        // the string builders.
        addText("_____________________________________")
        setAlignment(PrinterAlignment.AlignToCenter) ; addText(addNextLine())
        setAlignment(PrinterAlignment.AlignToCenter) ; addText("Customer Signature".toUpperCase())
        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())
        setAlignment(PrinterAlignment.AlignToCenter)
        addText("Thank You!")
        addText(addNextLine())

        // Each footer line sends centre justification again; the trailing newlines feed the paper
        // past the last printed line.
        setAlignment(PrinterAlignment.AlignToCenter) ; addText("\nThis is a computer generate invoice -")
        setAlignment(PrinterAlignment.AlignToCenter) ; addText("\nno signature is required.")

        setAlignment(PrinterAlignment.AlignToCenter) ; addText(addNextLine())
        addText(addNextLine())

        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())
    }

    /**
     * Must run before generateReceiptTwoStr. It clears printStr, replaces printCommand with a
     * fresh buffer and puts the printer-initialize command first, so each receipt starts from
     * default printer settings rather than those left by an earlier job.
     */
    fun initPrint(){
        printStr = ""
        printCommand = EscCommand()
        printCommand.addInitializePrinter()
    }

    /**
     * Every printed piece goes through here, so printStr and printCommand receive the same text in
     * the same order.
     */
    private fun addText(str : String) {
        printStr += str
        printCommand.addText(str)
    }

    /**
     * Mode 1 selects font A and mode 2 font B, both with the four options after the font turned
     * off; any other value adds no command.
     */
    private fun setPrintMode(mode : Int) {
        when(mode) {
            1 -> printCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            2 -> printCommand.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
        }
    }

    // ESC ! n with the emphasized bit (0x08) set
    private fun setBold() {
        var bytesCmdBold = byteArrayOf(27, 33)
        bytesCmdBold = bytesCmdBold.plus(0)
        // The parameter byte starts at 0, so after the OR it holds only 0x08 and every other mode
        // bit carried by this command is cleared.
        bytesCmdBold[bytesCmdBold.size-1] = bytesCmdBold[bytesCmdBold.size-1].or(0x08.toByte())
        printCommand.addUserCommand(bytesCmdBold)
    }

    /**
     * Each call appends one justification command, which affects text added after it, not text
     * already in the buffer.
     */
    private fun setAlignment(style: PrinterAlignment) {
        when (style) {
            PrinterAlignment.AlignToLeft -> printCommand.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
            PrinterAlignment.AlignToCenter -> printCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            PrinterAlignment.AlignToRight -> printCommand.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT)
        }
    }

    private fun setPrintCount(i : Int) {
        var bytesCmd = byteArrayOf(29, 'r'.toByte())
        bytesCmd = bytesCmd.plus(1.toByte())
        printCommand.addUserCommand(bytesCmd)
    }

    /**
     * Puts a newline and then a fixed run of spaces before the text, which places short titles
     * toward the middle of the fixed-width line.
     */
    private fun addTitle(type: String): String {
        return "\n                    $type"
    }

    /**
     * Both separators start with a newline, so appending one always begins a new line; '=' is used
     * by generateReceiptString and '-' by the other two builders.
     */
    private fun addDashLine(): String {
        return "\n================================================"
    }

    private fun addSingleDashLine(): String {
        return "\n------------------------------------------------"
    }

    private fun addExtraSpace(): String {
        return "      "
    }


    /**
     * Returns just a newline; the builders call it several times in a row to leave blank lines and
     * feed paper.
     */
    private fun addNextLine() : String {
        return "\n"
    }

    /**
     * Each value maps to the LEFT, CENTER or RIGHT justification sent by setAlignment.
     */
    enum class PrinterAlignment {
        AlignToLeft, AlignToCenter, AlignToRight
    }
}
