package com.galvevan.feature.inspection

import java.io.File

// 修改时间相同时按文件名降序。
private val ThenNameDescending: Comparator<File> =
    ModifiedDescending
        .then { a, b -> compareValues(b.name, a.name) }
