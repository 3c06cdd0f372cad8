/*
 * Lists the follow-ups a self-check item can offer, chosen by resolveSelfCheckAction.
 */
package com.galvevan.app.ui

enum class SelfCheckAction { AR_CORE_GUIDANCE, APP_SETTINGS, INSTRUCTIONS }
