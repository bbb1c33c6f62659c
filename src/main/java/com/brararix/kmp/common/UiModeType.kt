/*
 * Lists the device kinds a configuration reports; NORMAL is ScreenConfiguration's default, and
 * mode entries match against it.
 */
package com.brararix.kmp.common

/**
 * The kind of device a UI mode reports.
 */
enum class UiModeType {
    NORMAL,
    DESK,
    CAR,
    TELEVISION,
    APPLIANCE,
    WATCH,
    VR_HEADSET
}
