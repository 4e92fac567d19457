/*
 * Shows one blocking, transparent progress dialog at a time through a single shared instance, and
 * hides it again. show builds the dialog over the caller's activity and keeps that context, which
 * dismiss later checks, so show and dismiss must pair up on the same activity. The context must be
 * an AppCompatActivity because both paths cast it.
 */
package com.pelvara.typ.api

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.typ.R

class LoadingHelper private constructor() {
    private var dialog: Dialog? = null
    private var mContext: Context? = null
    /**
     * True only while a dialog exists and is on screen.
     */
    val isDialogShowing: Boolean
        get() = dialog != null && dialog?.isShowing!! && dialog?.isShowing!!

    fun show(mContext: Context) {
        // A second show while the dialog is visible returns here, keeping the first activity's
        // dialog and context.
        if (checkProgressOpen()) return
        this.mContext = mContext
        // A finishing activity gets no new dialog, but its context is already stored for dismiss
        // to check.
        if ((mContext as AppCompatActivity).isFinishing) return
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null)
        dialog = Dialog(mContext, R.style.DialogTheme)
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setContentView(view)
        if (dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        if (dialog != null && !dialog!!.isShowing) {
            dialog!!.show()
        }
    }

    fun dismiss() {
        // A finishing activity's dialog is dismissed too (a destroyed one's window is already
        // gone), and both are let go, so the next show is not skipped; also casts mContext, which
        // throws if show never stored one.
        if (dialog != null && !(mContext as AppCompatActivity).isDestroyed) {
            dialog!!.dismiss()
        }
        dialog = null
        mContext = null
    }

    private fun checkProgressOpen(): Boolean {
        return dialog != null && dialog!!.isShowing
    }

    companion object {
        private var instance: LoadingHelper? = null

        fun getInstance(): LoadingHelper {
            if (instance == null) {
                instance = LoadingHelper()
            }
            return instance as LoadingHelper
        }
    }
}
