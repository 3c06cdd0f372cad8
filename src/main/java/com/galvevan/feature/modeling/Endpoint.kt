package com.galvevan.feature.modeling

/** 샘플링 중 어느 엔드포인트가 기록되는지. */
enum class Endpoint { START, END }
