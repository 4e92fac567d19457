/*
 * Shows test packages from a read-only list. Each row shows the package name, the test name and
 * separate male and female prices with fixed labels.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.ATDCPackageListModel

class ATDCPackageListAdapter(
    private val mContext: Context,
    private val packageListModels: List<ATDCPackageListModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<ATDCPackageListAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvPackageName: TextView? = view.findViewById(R.id.tvPackageName)
        var tvMalePrice: TextView? = view.findViewById(R.id.tvMalePrice)
        var tvTestName: TextView? = view.findViewById(R.id.tvTestName)
        var tvFemalePrice: TextView? = view.findViewById(R.id.tvFemalePrice)
    }

    /**
     * Inflating with parent but attachToRoot false keeps the parent's layout params and leaves
     * attaching the view to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(mContext).inflate(R.layout.row_activity_adtc_list_package, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return packageListModels.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model: ATDCPackageListModel = packageListModels[position]

        holder.tvPackageName?.text = model.getPackageName()
        // If a price getter returns null, Kotlin string concatenation prints it as "null" after
        // the label.
        holder.tvMalePrice?.text = "Male :- "+model.getMalePrice()
        holder.tvFemalePrice?.text = "Female :- "+model.getFemalePrice()
        holder.tvTestName?.text = model.getTestName()
    }
}
