/*
 * Shows today's birthday and anniversary reminders for one branch and lets the user dial or text
 * each member. onViewCreated wires the list, takes the default branch from the logged-in user's
 * data and starts a load. callApi empties the shared birthDayReminderModels list and bumps
 * resetCount. refresh then posts the branch id and today's date, fills the list from the reply and
 * toggles the empty-state text through setList. Picking a branch goes through onClickBranch, which
 * first fetches the branch list with callGetBranchList and then shows a dialog whose choice
 * reloads the reminders.
 */
package com.pelvara.typ.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.typ.R
import com.pelvara.typ.adapters.BirthdayReminderAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnBirthDayItemClickListener
import com.pelvara.typ.models.BirthDayReminderModel
import com.pelvara.typ.models.BranchModel
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class BirthdayReminderFragment : Fragment(), OnBirthDayItemClickListener  {
    /**
     * Set in onViewCreated; this must happen before the first callApi, because callApi notifies
     * the adapter.
     */
    private lateinit var birthdayReminderAdapter : BirthdayReminderAdapter
    /**
     * Sent as "branchId". It starts at 0 until onViewCreated copies the user's branch, and changes
     * only when a branch is picked in the dialog.
     */
    var branchSelectedId : Int = 0
    /**
     * The one list the adapter shows; it is cleared and refilled in place, so the adapter keeps
     * the same reference throughout.
     */
    private val birthDayReminderModels = ArrayList<BirthDayReminderModel>()
    /**
     * Dialog labels, kept index-aligned with branchModels so one "which" index picks the matching
     * entry from both.
     */
    var branchNames=  emptyArray<String>()
    /**
     * Empty means the branch list is not held yet; onClickBranch checks its size to choose between
     * fetching and showing the dialog.
     */
    var branchModels : ArrayList<BranchModel> = ArrayList()
    // Counts the loads callApi starts; a reply to an earlier one is dropped.
    private var resetCount = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return  inflater.inflate(R.layout.fragment_birthday_reminder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This fragment is passed as the click listener, so the positions sent to onCallItemClick
        // and onSmsItemClick index birthDayReminderModels.
        birthdayReminderAdapter = BirthdayReminderAdapter(requireActivity(), birthDayReminderModels, this)
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = birthdayReminderAdapter
        requireView().findViewById<RelativeLayout>(R.id.rlSelectBranch).setOnClickListener {
            onClickBranch()
        }
        // The first load is for the user's own branch, before any branch is picked.
        branchSelectedId = LoginHelper.getInstance().userData.branchId
        requireView().findViewById<TextView>(R.id.tvSelectBranch).text = LoginHelper.getInstance().userData.branchName
        callApi()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            // The spinner is stopped at once rather than when the reply arrives; a pull only
            // restarts the load.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            callApi()
        }
    }


    /**
     * Runs only after a reply, so the no-data text stays hidden while a load is pending.
     */
    private fun setList(){
        if (birthDayReminderModels.isEmpty()){
            requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }else{
            requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }
    private fun callApi() {
        // Old entries vanish as soon as a new load starts, so another branch's reminders never
        // show during the wait.
        birthDayReminderModels.clear()
        birthdayReminderAdapter.notifyDataSetChanged()
        resetCount++
        refresh()
    }

    private fun refresh() {
        requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE
        val params = HashMap<String, Any>()
        params["branchId"] = branchSelectedId
        // Today's date as yyyy-MM-dd goes to the server as "dob" together with the branch.
        params["dob"] =  DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        // For example, the first load captures 1; picking another branch raises the counter to 2,
        // so a late reply to load 1 fails the check and is dropped.
        val reset = resetCount
        ApiCallingHelper().callPostApi(context, "Member/getMemberBirthdayReminder", params, object :
            ApiCallingInterface {
            override fun onSuccess(result: String, error: String) {
                // A null view means the view was destroyed, and the requireView calls below would
                // throw.
                if (view == null || reset != resetCount) return
                try {
                    val jsonObject = JSONObject(result)
                    // Without a "data" key nothing is added, and setList shows the no-data text.
                    if (jsonObject.has("data")) {

                        val jsonObjectData = jsonObject.getJSONObject("data")
                        val jsonArrayBirthday = jsonObjectData.getJSONArray("memberBirtdayList")
                        val jsonArrayAnniversary = jsonObjectData.getJSONArray("memberAniversaryList")
                        // Birthdays are added before anniversaries, so they come first in the
                        // list.
                        for (i in 0 until jsonArrayBirthday.length()) {
                            val jsonObjectBirthday= jsonArrayBirthday!!.getJSONObject(i)
                            val name =  resources.getString(R.string.str_happy_birthday_question,jsonObjectBirthday.getString("fname"), jsonObjectBirthday.getString("lname"))
                            val mobile =  jsonObjectBirthday.getString("mobileNo")
                            val type = resources.getString(R.string.str_birthday)
                            val message = context!!.resources.getString(R.string.str_birthday_message)
                            // i is the index within its own array, so a birthday entry and an
                            // anniversary entry can carry the same number.
                            birthDayReminderModels.add(BirthDayReminderModel(name,mobile,i,type,message))
                        }
                        for (i in 0 until jsonArrayAnniversary.length()) {
                            val jsonObjectAnniversary= jsonArrayAnniversary!!.getJSONObject(i)
                            val name =  resources.getString(R.string.str_happy_marriage_anniversary_question,jsonObjectAnniversary.getString("fname"), jsonObjectAnniversary.getString("lname"))
                            val mobile =  jsonObjectAnniversary.getString("mobileNo")
                            val type = resources.getString(R.string.str_anniversary)
                            val message = context!!.resources.getString(R.string.str_anniversary_message)
                            birthDayReminderModels.add(BirthDayReminderModel(name,mobile,i,type,message))
                        }
                    }
                    // Notified once, after both loops have finished.
                    birthdayReminderAdapter.notifyDataSetChanged()
                    setList()

                } catch (e: Exception) {
                    // Any parse failure, including a missing key, lands here; the notify and
                    // setList calls above are then skipped.
                    LogHelper.e("error", e.message!!)
                }
            }

            override fun onFailure(error: String) {
                // Nothing is added on failure, and callApi already emptied the list, so setList
                // shows the no-data text.
                if (view == null || reset != resetCount) return
                setList()
            }
        })
    }

    override fun onCallItemClick(position: Int) {
        // An entry with an empty number is ignored.
        if (birthDayReminderModels[position].mobileNo.isNotEmpty()) {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call, so
            // it needs no call permission.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + birthDayReminderModels[position].mobileNo)
            requireActivity().startActivity(intent)
        }
    }

    override fun onSmsItemClick(position: Int) {
        if (birthDayReminderModels[position].mobileNo.isNotEmpty()) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            // The greeting goes as the text and the number as "address", which SMS apps read as
            // the recipient.
            intent.putExtra(Intent.EXTRA_TEXT, birthDayReminderModels[position].sms)
            intent.putExtra("address", birthDayReminderModels[position].mobileNo)
            intent.type = "text/plain"
            try {
                // A null title gives the chooser its default heading, and the user picks the app
                // each time.
                val chooser = Intent.createChooser(intent, null)
                requireActivity().startActivity(chooser)
            } catch (ex: ActivityNotFoundException) {
                // no app available to share the text
            }
        }
    }

    private fun onClickBranch(){
        // The branch list is fetched while none is held, and this method runs again once a
        // non-empty list arrives, so the dialog then opens.
        if(branchModels.size > 0){
            val dialogBuilder = AlertDialog.Builder(requireActivity())
            // which indexes branchModels and branchNames alike, since both are filled in the same
            // order.
            dialogBuilder.setItems(branchNames) { _: DialogInterface? , which: Int ->
                branchSelectedId = branchModels[which].id
                requireView().findViewById<TextView>(R.id.tvSelectBranch).text = branchModels[which].name

                // Reloads at once for the newly picked branch.
                callApi()
            }

            // The dialog uses the dialog_title layout as its custom header.
            val dialogView = layoutInflater.inflate(R.layout.dialog_title, null)
            val dialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
            dialogTitle.setText(R.string.str_select_branch_name)
            dialogBuilder.setCustomTitle(dialogView)
            dialogBuilder.create().show()
        } else{
            callGetBranchList()
        }
    }

    private fun callGetBranchList(){
        // Both are emptied before the request, so onClickBranch treats the list as not held until
        // the reply fills it.
        branchNames =  arrayOf("")
        branchModels =  ArrayList()
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callGetApi(context, "Branch/getAllBranch", object :
            ApiCallingInterface {
            override fun onSuccess(result: String, error: String) {
                // The view may be gone by the time the reply arrives.
                if (view == null) return
                val jsonObject = JSONObject(result)
                val jsonArray = jsonObject.getJSONArray("data")
                // Sized to the reply so each name shares its index with the BranchModel added in
                // the same step.
                branchNames = Array(jsonArray.length()) { "" }
                for (i in 0 until jsonArray.length()) {
                    val itemObject = jsonArray.getJSONObject(i)
                    branchNames[i] = itemObject.getString("branchName")
                    branchModels.add(BranchModel(JsonHelper.getInt(itemObject, "branchId"), JsonHelper.getString(itemObject, "branchName"), JsonHelper.getString(itemObject, "status")))
                }
                // Only a non-empty list opens the dialog; an empty one would make onClickBranch ask
                // for the list again without end.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(error: String) {
                // The branch list stays empty, so the next tap on the branch selector fetches it
                // again.
                ToastHelper.displayInfo(error)
            }
        })
    }
}
