/*
 * Two modes of the modeling page: browsing and editing.
 */
package com.galvevan.feature.modeling

enum class ModelingMode { BROWSE, EDIT }
