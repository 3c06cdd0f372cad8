/*
 * Supplies the full-exchange JSON text to the seeder as a suspending read.
 */
package com.galvevan.app.startup

/** 读取 assets/exchange/pipeline-full-v2.json 的抽象。 */
fun interface AssetReader {
    suspend fun read(): String
}
