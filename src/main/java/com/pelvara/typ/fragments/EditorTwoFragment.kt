/*
 * Shows a fixed picture and a fixed block of Hindi text on one screen. onCreateView inflates the
 * layout. The framework then calls onViewCreated, which loads a drawable into the image view
 * through Glide and fills the text view. Both steps find their views through the synthetic
 * accessors on requireView(), so they depend on the inflated layout already being in place.
 */
package com.pelvara.typ.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import kotlinx.android.synthetic.main.fragment_editors_two.view.*

class EditorTwoFragment : Fragment() {

    // Passes false for attachToRoot because the fragment manager adds the returned view to
    // container itself; attaching here as well would add it twice.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_editors_two, container, false)
    }


    // Runs only after onCreateView has returned a view, so requireView() below yields the inflated
    // layout instead of throwing.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same drawable is used as source, placeholder and error image, so the view shows that
        // picture while loading, on success and on failure. Disk and memory caching are both off,
        // so every call decodes the resource again. requireActivity() ties the request to the
        // hosting activity's lifecycle.
        Glide.with(requireActivity())
            .asBitmap()
            .load(R.drawable.second_editor)
            .apply(
                RequestOptions()
                    .error(R.drawable.second_editor)
                    .placeholder(R.drawable.second_editor)
                    .diskCacheStrategy(
                        DiskCacheStrategy.NONE
                    )
                    .skipMemoryCache(true)
            )
            .into(requireView().ivFirst)
        // The message is one literal joined with + so each sentence sits on its own source line.
        // Each \n starts a new line in the text view and each \n\n leaves a blank line between
        // paragraphs.
        requireView().tvFirstText.setText("युवा साथियों,\n" +
                " सादर जय जिनेंद्र ।\n" +
                " नवयुग सेवा मंडल एक ऐसा अजोड़ संगठन है,जो सेवा संस्कार संगठन " +
                "के आयामों को अपनी शक्ति द्वारा संचालित कर रहा है ।\n\n" +
                "अहमदाबाद भारत वर्ष का मध्यस्थ शहर होने के नाते सभी बड़े शहरों से जुड़े इस शहर में तेरापंथ धर्म संघ के अनेक युवक विभिन्न नगरों में प्रवाहित हैं उन सभी लोगों से जुड़ने का माध्यम है- " +
                "युवा संगम मोबाइल एप्लिकेशन \n" +
                "अनेक युवकों के स्थान परिवर्तन ,मोबाइल नंबर परिवर्तन, होना एक सहज प्रक्रिया है, उसके लिए इसका बनाना आवश्यक लगता है।\n\n" +
                "नवयुग सेवा मंडल ने इस वर्ष " +
                "युवा संगम मोबाइल एप्लिकेशन लॉन्च करने का निर्णय किया है। " +
                "हमें प्रसन्नता है कि विवरण संकलन जैसे कठिन कार्य को " +
                "सभी कार्यकर्ताओं के सहयोग से हम समय पर संपन्न कर सके और " +
                " इसको संपादन करने में जुड़ी टीम का अथक श्रम मुखरित हुआ है। " +
                "उदारमना महानुभाव ने  सहृदय आर्थिक सहयोग देकर " +
                "युवा संगम मोबाइल एप्लिकेशन " +
                " की अर्थ एवं प्रकाशन से जुड़ी टीम को निश्चितता " +
                " प्रदान की है।\n\n" +
                "मेरा अटूट विश्वास है कि " +
                "युवा संगम मोबाइल एप्लिकेशन," +
                " आपसी परिचय, सेवा भावना ," +
                "आपसी सामंजस्य का एक सशक्त माध्यम बनेगी ," +
                " युवा संगम मोबाइल एप्लिकेशन \n" +
                "तभी सफल  मानी जाएगी जब इसका एक- एक " +
                " सदस्य सकारात्मक रूप से परिषद के प्रति अपने उत्तरदायित्वो " +
                " का सही ढंग से निर्वहन करेंगा ।\n\n" +
                "मोबाइल एप्लिकेशन  सबके लिए उपयोगी बने इस बात का पूरा ध्यान रखा गया है, फिर भी यदि कोई कमी रह गई हो तो  उसके लिए मैं क्षमा प्रार्थी हूं ।\n\n" +
                "अंत में युवा संगम मोबाइल एप्लीकेशन  में सहयोगी बने सभी कार्यकर्ता, महानुभाव, एवं विज्ञापन दाताओं, का हार्दिक आभार।\n\n" +
                "ओम् अर्हम्\n" +
                "  \n" +
                " नूतन चिंतन नया विकास -युवकों में जागे विश्वास\n\n" +
                "आपका अपना साथी\n" +
                "रमेश वर्मा",

        )
    }
}
