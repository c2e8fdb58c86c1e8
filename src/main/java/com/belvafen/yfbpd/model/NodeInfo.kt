/*
 * Status code and message plus a nested Result of nodeid and nodedata.
 */
package com.belvafen.yfbpd.model

data class NodeInfo(
    val code: Int,
    val message: String,
    val result: Result
) {
    data class Result(
        val nodeid: Int,
        val nodedata: String
    )
}
