/*
 * Collects a category name from one text field and passes it to the view model, with three ways to
 * submit: tapping the finish text, releasing Enter, or the keyboard's done action. When the view
 * model's tag LiveData emits, the activity returns that value to its caller under the "TagEntity"
 * extra with RESULT_OK and closes.
 */
package com.ixlalio.flutterbookmarkplugin.ui.category

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixlalio.flutterbookmarkplugin.R
import com.ixlalio.flutterbookmarkplugin.common.ToastStyles
import com.ixlalio.flutterbookmarkplugin.ui.BaseActivity
import com.ixlalio.flutterbookmarkplugin.utils.showToast
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * 添加分类的Activity
 */
internal class AddCategoryAct : BaseActivity() {
    private val mViewModel by viewModel<AddCategoryViewModel>()
    /**
     * These getters call findViewById on each access, so they work only after setContentView in
     * onCreate has run.
     */
    private val texFinish get() = findViewById<TextView>(R.id.texFinish)
    private val edit get() = findViewById<EditText>(R.id.edit)

    private fun setupListeners() {
        texFinish.setOnClickListener {
            submitCategory()
        }

        // Enter is consumed on both key down and key up, but only the up event submits, so one key
        // press sends the name once.
        edit.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        submitCategory()
                    }
                    true
                }
                else -> false
            }
        }
        edit.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // This path sends the trimmed name and shows no toast on blank input;
                    // returning false leaves the done action to the keyboard's default handling.
                    val category = edit.text.toString().trim()
                    if (category.isNotEmpty()) {
                        mViewModel.addCategory(category)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        edit.setHint(R.string.input_category_name)
        // Limits the name to 10 characters as it is typed.
        edit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
    }

    private fun submitCategory() {
        // The trim is used only for the blank check; the untrimmed text is sent, so " a " is
        // submitted with its spaces.
        val categoryName = edit.text.toString()
        if (categoryName.trim().isEmpty()) {
            showToast(ToastStyles.warning(), "输入内容不能为空")
            return
        }
        Log.d("AddCategoryAct", "category is $categoryName")
        if (categoryName.isNotEmpty()) {
            mViewModel.addCategory(categoryName)
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_category)
        setupListeners()

        // Return the created tag to the caller and close
        mViewModel.tagLiveData().observe(this, Observer {
            setResult(Activity.RESULT_OK, intent.putExtra("TagEntity", it))
            finish()
        })
    }

    override fun onPause() {
        // Turns off the transition animation when the screen is left.
        overridePendingTransition(0, 0)
        super.onPause()
    }

}
