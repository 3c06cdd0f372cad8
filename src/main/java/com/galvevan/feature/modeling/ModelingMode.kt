/*
 * Two modes of the modeling page: browsing and editing.
 */
package com.galvevan.feature.modeling

internal enum class ModelingMode { BROWSE, EDIT }
