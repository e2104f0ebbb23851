/*
 * Builds a wallet balance from a JSON object by reading two fields as longs. Each field may be
 * stored as a number or as a numeric string.
 */
package com.zb.live.sdk

import org.json.JSONObject

data class WalletBalance(
    val diamond: Long,
    val diamondDebt: Long,
) {
    companion object {
        fun fromJson(json: JSONObject): WalletBalance {
            return WalletBalance(
                diamond = json.getLongField("diamond"),
                diamondDebt = json.getLongField("diamond_debt"),
            )
        }

        /**
         * For example, 12.9 becomes 12 and " 40 " becomes 40. A missing field, null, or the string
         * "4.5" throws IllegalArgumentException.
         */
        fun JSONObject.getLongField(name: String): Long {
            return when (val value = opt(name)) {
                is Number -> value.toLong()
                is String -> value.trim().toLongOrNull()
                else -> null
            } ?: throw IllegalArgumentException("wallet balance field '$name' is missing or invalid")
        }
    }
}
