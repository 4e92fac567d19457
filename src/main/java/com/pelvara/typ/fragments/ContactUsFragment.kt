package com.pelvara.typ.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.pelvara.typ.R

/**
 * The drawer's Contact us page: how members reach the organisation.
 */
class ContactUsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The page is static. attachToRoot is false because the fragment manager adds the view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }
}
