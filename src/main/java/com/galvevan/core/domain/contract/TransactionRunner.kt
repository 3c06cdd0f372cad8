/*
 * Runs a block as one unit across repositories and returns its result;
 * PassThroughTransactionRunner is the non-atomic variant.
 */
package com.galvevan.core.domain.contract

/** 跨仓库原子事务边界。 */
interface TransactionRunner {
    suspend fun <T> run(block: suspend () -> T): T
}
