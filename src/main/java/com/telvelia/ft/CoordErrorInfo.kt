/*
 * Holds four mutable integer counts for dots, total errors, down errors and up errors.
 */
package com.telvelia.ft

class CoordErrorInfo(var totalDot: Int, var totalError: Int, var downError: Int, var upError: Int) {

    override fun toString(): String {
        // Renders every field as comma-separated name=value pairs, e.g. "totalDot=5, totalError=2,
        // downError=1, upError=1".
        return "totalDot=" + totalDot + ", totalError=" + totalError + ", downError=" + downError + ", upError=" + upError
    }
}
