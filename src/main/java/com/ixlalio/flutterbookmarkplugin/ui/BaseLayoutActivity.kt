/*
 * An activity base that inflates the layout a subclass chooses by overriding getLayoutId.
 */
package com.ixlalio.flutterbookmarkplugin.ui

import android.os.Bundle
import com.ixlalio.store.R

/** A screen whose content view is getLayoutId(), set in onCreate. */
open class BaseLayoutActivity : BaseActivity() {
    /**
     * Runs from onCreate, so an override must not depend on fields a subclass sets later in its
     * own onCreate.
     */
    open fun getLayoutId(): Int = R.layout.act_rename

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }
}
