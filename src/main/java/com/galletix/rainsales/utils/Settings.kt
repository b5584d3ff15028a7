/*
 * Named setting ids, each enum constant carrying its numeric sID.
 */
package com.galletix.rainsales.utils

enum class Settings (val sID: Int) {
    foc_control(1),
    show_balance_qty(2),
    price_hide(3),
    order_history(4),
    price_rule(5),
    price_rule_priority(6)
}
