/*
 * Shows a fixed page of three images and one Hindi text block. After onCreateView inflates the
 * layout, onViewCreated runs three Glide loads that differ only in their drawable and target
 * ImageView, then sets the TextView text. All lookups go through requireView(), so they must
 * happen after the view exists, which onViewCreated ensures.
 */
package com.pelvara.typ.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R

class EditorThreeFragment : Fragment() {
    /**
     * The layout is inflated without attaching it, which leaves the fragment manager to place it
     * in the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_editors_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Glide binds these requests to the host activity's lifecycle rather than the fragment's,
        // so it pauses or clears them along with the activity. requireActivity() throws if the
        // fragment is detached. Each drawable doubles as its own placeholder and error image, and
        // with disk and memory caching disabled, every view creation decodes it again.
        Glide.with(requireActivity())
            .asBitmap()
            .load(R.drawable.three_editor)
            .apply(
                RequestOptions()
                    .error(R.drawable.three_editor)
                    .placeholder(R.drawable.three_editor)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .into(requireView().findViewById<ImageView>(R.id.ivFirst))

        // Uses the same options as the first load but targets ivSecond. The three requests are
        // independent and may finish in any order.
        Glide.with(requireActivity())
            .asBitmap()
            .load(R.drawable.four_editor)
            .apply(
                RequestOptions()
                    .error(R.drawable.four_editor)
                    .placeholder(R.drawable.four_editor)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .into(requireView().findViewById<ImageView>(R.id.ivSecond))

        // The third load fills the view with ID ivThree.
        Glide.with(requireActivity())
            .asBitmap()
            .load(R.drawable.five_editor)
            .apply(
                RequestOptions()
                    .error(R.drawable.five_editor)
                    .placeholder(R.drawable.five_editor)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .into(requireView().findViewById<ImageView>(R.id.ivThree))

        // The heading line and the paragraphs are joined with "\n\n" so they render as separate
        // blocks inside a single TextView.
        requireView().findViewById<TextView>(R.id.tvFirstText).text =
            "संपादकीय कलम से…\n\n" +
                    "संगठन किसी भी संस्था की नीव मानी गई है। सशक्त युवाओं के श्रमशील" +
                    " सहयोग एवं समर्पण से तेरापंथ युवक परिषद, अहमदाबाद ने संपूर्ण भारत" +
                    " में अपनी एक पहचान प्रस्थापित की है।  परिषद को विकास की बुलंदियों तक पहुंचाने में युवा शक्ति का परिश्रम ही मूल मंत्र है।  स्व से ऊपर उठकर सेवा की भावना में ओत-प्रोत तेयुप युवाओं में आपसी सामंजस्य समाज एवं राष्ट्र को गतिशील प्रगति प्रदान कर सकते हैं।\n\n" +
                    "तेरापंथ युवक परिषद अहमदाबाद द्वारा वर्ष 2014 के पश्चात वर्ष 2019 में युवा साथियों के विवरण Mobile app के माध्यम से प्रकाशित करने का निर्णय लिया गया जो वास्तव में सराहनीय है। Mobile app संपादन का कार्य हमें सौंपा गया जिसे हमें हमारी पूर्ण निष्ठा एवं लगन से करने का प्रयास किया है। परिषद के पदाधिकारी एवं युवा साथी अनिल राठी, विनोद भंडारी, प्रकाश सोनी, हरीश चौधरी के सहयोग से श्रमसाध्य कार्य को हमने सरलता से परिपूर्ण किया है। संपादन का कार्य हमने पूर्ण जागरूकता के साथ पूर्ण करने का प्रयास किया है, फिर भी कोई त्रुटि रह गई हो तो क्षमायाचना करते है। \n\n" +
                    "संयोजक : सुरेश मेहता, दिनेश शर्मा,महेश जोशी"
    }
}
