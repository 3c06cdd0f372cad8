package com.galvevan.feature.modeling

/** Modeling view switcher: plan, 3D scene, or AR. */
enum class ModelingViewMode { PLAN, SCENE, AR }
