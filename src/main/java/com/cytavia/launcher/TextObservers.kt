/*
 * Turns EditText's three-callback TextWatcher into one callback that receives the whole text after
 * each change, passing an empty string when the Editable is null.
 */
package com.cytavia.launcher

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** Calls [onChange] with the field's text after every edit. */
fun EditText.addTextChangedObserver(onChange: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChange(s?.toString().orEmpty())
    })
}
