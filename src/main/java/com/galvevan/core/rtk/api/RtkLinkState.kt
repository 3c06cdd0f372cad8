package com.galvevan.core.rtk.api

/**
 * 连接阶段：搜星中、等待固定解、已固定、丢失。
 */
enum class RtkLinkState { SEARCHING, WAITING_FIX, FIXED, LOST }
