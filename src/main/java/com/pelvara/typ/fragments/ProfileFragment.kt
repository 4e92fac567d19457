/*
 * Shows the signed-in user's profile: a round photo, first and last name, mobile number and date
 * of birth, all read from LoginHelper's user data. onCreateView parses the stored dob into
 * calenderBirthDate and copies its year, month and day into fields. The date picker opens at those
 * fields, and pickerListener writes the chosen date back into both the calendar and the fields.
 * The Update button runs checkValidation and then onClickUpdate.
 */
package com.pelvara.typ.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import java.util.Calendar
import java.util.Date

class ProfileFragment: Fragment() {
    /**
     * Together with month and year, this is the date the picker opens at. Month follows Calendar,
     * where 0 is January.
     */
    private var day = 0
    private var month = 0
    private var year = 0
    /**
     * Replaced in onCreateView by the user's stored date of birth.
     */
    private var calenderBirthDate: Calendar = Calendar.getInstance()
    private val pickerListener = DatePickerDialog.OnDateSetListener { picker, selectedYear, selectedMonth, selectedDay ->
        calenderBirthDate.set(Calendar.YEAR, selectedYear)
        calenderBirthDate.set(Calendar.MONTH, selectedMonth)
        calenderBirthDate.set(Calendar.DAY_OF_MONTH, selectedDay)
        // These fields are stored even when the date is rejected below, so the picker reopens at
        // the last picked date.
        year = selectedYear
        month = selectedMonth
        day = selectedDay
        try {
            val currentDate = Calendar.getInstance().time
            val birthDate = calenderBirthDate.time
            // When DateHelper.compareDate returns true for today and the picked date, only a toast
            // is shown. The label keeps its old text, although calenderBirthDate already holds the
            // new date.
            if (DateHelper.compareDate(currentDate, birthDate)) {
                ToastHelper.displayInfo(R.string.str_please_select_proper_date_of_birth)
            } else {
                requireView().findViewById<TextView>(R.id.tvDateOfBirth)
                    ?.setText(DateHelper.getFormattedDate("dd/MM/yyyy", calenderBirthDate))
            }
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The stored dob is parsed with the pattern "dd/MM/yyyy hh:mm". A value such as 15/03/1990
        // 10:30 gives year 1990, month 2 and day 15. The !! throws when no user data is stored.
        calenderBirthDate = DateHelper.getFormattedCalendar(
            "dd/MM/yyyy hh:mm",
            LoginHelper.getInstance().getUserData()!!.dob)
        year = calenderBirthDate[Calendar.YEAR]
        month = calenderBirthDate[Calendar.MONTH]
        day = calenderBirthDate[Calendar.DAY_OF_MONTH]
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The photo is cropped to a circle, with the logo as placeholder and on error. Both disk
        // and memory caches are skipped, so a new picture at the same path is always loaded
        // afresh.
        Glide
            .with(requireActivity())
            .load(LoginHelper.getInstance().getUserData()!!.profilePicPath)
            .apply(RequestOptions()
                .transform(CircleCrop())
                .placeholder(R.drawable.logo)
                .error(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true))
            .into(requireView().findViewById<ImageView>(R.id.ivProfile))

        requireView().findViewById<EditText>(R.id.etFirstName).setText(LoginHelper.getInstance().getUserData()!!.fname)
        requireView().findViewById<EditText>(R.id.etLastName).setText(LoginHelper.getInstance().getUserData()!!.lname)
        requireView().findViewById<EditText>(R.id.etMobileNumber).setText(LoginHelper.getInstance().getUserData()!!.mobileNo)
        // Shown as dd/MM/yyyy, the same format pickerListener writes.
        requireView().findViewById<TextView>(R.id.tvDateOfBirth).setText(DateHelper.getFormattedDate("dd/MM/yyyy",calenderBirthDate))
        requireView().findViewById<TextView>(R.id.tvDateOfBirth).setOnClickListener { onClickDateOfBirth() }
        requireView().findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            if(checkValidation()){
                onClickUpdate()
            }
        }
    }

    private fun onClickUpdate() {

    }
    private fun checkValidation():Boolean{
        return true
    }

    private fun onClickDateOfBirth() {
        // Opens at the stored or last picked year, month and day.
        val datePickerDialog = DatePickerDialog(requireActivity(), pickerListener, year, month, day)
        // Limits the picker to dates up to the current moment.
        datePickerDialog.datePicker.maxDate = Date().time
        datePickerDialog.show()
    }
}
