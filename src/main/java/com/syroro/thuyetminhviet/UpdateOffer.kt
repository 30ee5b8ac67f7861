/*
 * Holds one update offer taken from a JSON manifest, along with the checks that decide whether it
 * is acceptable. parse pulls typed fields, rejects anything not newer than the running version or
 * breaking format rules, and builds the offer. The instance then derives its download URL and a
 * rounded size label, and can turn itself back into JSON.
 */
package com.syroro.thuyetminhviet

import org.json.JSONObject

/**
 * Một lời mời cập nhật đọc từ manifest: đủ thứ để kiểm tra và hiển thị.
 */
data class UpdateOffer(
    val versionCode: Int,
    val versionName: String,
    val file: String,
    val size: Long,
    val sha256: String,
    val notes: String,
) {
    companion object {
        const val MANIFEST_URL = "https://downloads.example/download/thuyet-minh-viet-android.json"
        const val BASE_URL = "https://downloads.example/download/"
        /**
         * 400 × 1024 × 1024 = 419,430,400 bytes.
         */
        const val MAX_SIZE = 400L * 1024 * 1024
        const val MAX_NOTES = 500
        /**
         * Three dot-separated groups of 1–4 digits: "1.4.0" passes, while "1.4" and "v1.4.0" fail.
         */
        private val VERSION_RE = Regex("^\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}$")
        /**
         * Exactly 64 lowercase hex characters, so an uppercase digest is rejected.
         */
        private val SHA_RE = Regex("^[0-9a-f]{64}$")

        /**
         * Đọc lời mời từ manifest; trả null nếu thiếu trường, không mới hơn
         * [currentCode] hoặc sai luật.
         */
        fun parse(json: JSONObject, currentCode: Int): UpdateOffer? {
            // The as? casts need the exact JSON type, so a versionCode sent as the string "12"
            // makes parse return null.
            val vc = json.opt("versionCode") as? Int ?: return null
            val vn = json.opt("versionName") as? String ?: return null
            val name = json.opt("file") as? String ?: return null
            val size = (json.opt("size") as? Number)?.toLong() ?: return null
            val sha = json.opt("sha256") as? String ?: return null
            // notes is optional. It is trimmed, then cut to 500 characters.
            val notes = ((json.opt("notes") as? String) ?: "").trim().take(MAX_NOTES)

            if (vc <= currentCode) return null
            if (!VERSION_RE.matches(vn)) return null
            // The file name is fixed by the already-validated version, for example versionName
            // "1.4.0" requires "thuyet-minh-viet-android-1.4.0.apk". As a result, url can only
            // append that name to BASE_URL.
            if (name != "thuyet-minh-viet-android-$vn.apk") return null
            if (size <= 0 || size > MAX_SIZE) return null
            if (!SHA_RE.matches(sha)) return null
            return UpdateOffer(vc, vn, name, size, sha, notes)
        }

        /** Cỡ gói theo MB (1 MB = 1 000 000 byte), làm tròn lên. */
        fun mb(bytes: Long): String = "${(bytes + 999_999) / 1_000_000} MB"

        /** Chuỗi hex chữ thường của các byte. */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /** URL tải gói. */
    val url: String get() = BASE_URL + file

    /**
     * Rounded up, so 1,000,001 bytes gives "2 MB".
     */
    val sizeLabel: String get() = mb(size)

    /** Dạng JSON của lời mời. */
    fun toJson(): JSONObject = JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("file", file)
        .put("size", size)
        .put("sha256", sha256)
        .put("notes", notes)
}
