/*
 * Factory for an InputFilter that strips characters in the CJK range from each edit.
 */
package com.torrora.android.sdk.login

import android.text.InputFilter

/**
 * Drops CJK ideographs (U+4E00 to U+9FFF) from typed or pasted text.
 */
object CharacterInputFilter {
    fun create(): InputFilter = InputFilter { source, start, end, _, _, _ ->
        val kept = StringBuilder()
        for (i in start until end) {
            if (source[i].code !in 0x4E00..0x9FFF) kept.append(source[i])
        }
        // null keeps the edit as typed; otherwise the filtered text replaces it, so "a中b" becomes
        // "ab".
        if (kept.length == end - start) null else kept
    }
}
