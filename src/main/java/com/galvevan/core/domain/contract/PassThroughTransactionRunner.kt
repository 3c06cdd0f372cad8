/*
 * A TransactionRunner that just invokes the block and returns its result, with no atomicity.
 */
package com.galvevan.core.domain.contract

/** 不依赖数据库事务的场景直接放行业务代码。 */
object PassThroughTransactionRunner : TransactionRunner {
    override suspend fun <T> run(block: suspend () -> T): T = block()
}
