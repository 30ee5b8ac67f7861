package com.syroro.thuyetminhviet

/** Các loại context của engine; `id` là tên trang (`<id>.html`) và tên trong cấu hình. */
enum class EngineContextKind(val id: String) {
    BG("bg"), POPUP("popup"), OPTIONS("options"), TAB("tab")
}
