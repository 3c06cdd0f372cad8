/*
 * Holds one GSV satellite's PRN and SNR, each null when unreadable.
 */
package com.galvevan.core.rtk.parse

data class GsvSatellite(val prn: Int?, val snr: Float?)
