// Stand-in for the printer maker's com.printer.command.EscCommand: collects ESC/POS bytes for a receipt printer.
package com.printer.command

import java.nio.charset.Charset
import java.util.Vector

class EscCommand {

    enum class FONT { FONTA, FONTB }
    enum class ENABLE { OFF, ON }
    enum class JUSTIFICATION { LEFT, CENTER, RIGHT }

    /** The bytes added so far, in order. */
    val command = Vector<Byte>()

    /** ESC @ */
    fun addInitializePrinter() = add(0x1B, 0x40)

    /** ESC ! n: font B 0x01, emphasized 0x08, double height 0x10, double width 0x20, underline 0x80. */
    fun addSelectPrintModes(font: FONT, emphasized: ENABLE, doubleHeight: ENABLE, doubleWidth: ENABLE, underline: ENABLE) {
        var n = if (font == FONT.FONTB) 0x01 else 0
        if (emphasized == ENABLE.ON) n = n or 0x08
        if (doubleHeight == ENABLE.ON) n = n or 0x10
        if (doubleWidth == ENABLE.ON) n = n or 0x20
        if (underline == ENABLE.ON) n = n or 0x80
        add(0x1B, 0x21, n)
    }

    /** ESC a n, 0 left, 1 centre, 2 right. */
    fun addSelectJustification(justification: JUSTIFICATION) = add(0x1B, 0x61, justification.ordinal)

    /** The text in GB2312, the printer's character set (ASCII passes through unchanged). */
    fun addText(text: String) = addUserCommand(text.toByteArray(Charset.forName("GB2312")))

    fun addUserCommand(bytes: ByteArray) = bytes.forEach { command.add(it) }

    private fun add(vararg bytes: Int) = bytes.forEach { command.add(it.toByte()) }
}
