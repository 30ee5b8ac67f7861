package com.syroro.thuyetminhviet

import android.content.Intent

/** Chuyển kết quả cài đặt từ [UpdateReceiver] tới màn đang nghe. */
object UpdateHub {
    /** Id phiên cài hiện tại; mặc định -1. */
    @Volatile var sessionId: Int = -1

    /** Nơi nhận Intent kết quả cài; null khi không có màn nào nghe. */
    var listener: ((Intent) -> Unit)? = null
}
