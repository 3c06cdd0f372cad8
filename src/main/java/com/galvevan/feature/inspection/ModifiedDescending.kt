package com.galvevan.feature.inspection

import java.io.File

// 降序：最后修改时间新的排前面。
internal val ModifiedDescending: Comparator<File> =
    Comparator { a, b -> compareValues(b.lastModified(), a.lastModified()) }
