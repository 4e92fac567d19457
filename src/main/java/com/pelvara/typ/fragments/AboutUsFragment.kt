/*
 * Shows a static about screen: onCreateView inflates the layout, then onViewCreated loads a
 * bundled drawable into the image view through Glide and fills the text view with a fixed
 * multi-line string. Both views are looked up only after the layout has been inflated.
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
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R

class AboutUsFragment : Fragment() {

    /**
     * The view is not attached to container (attachToRoot is false), because the fragment manager
     * attaches it itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Glide ties this request to the fragment's lifecycle. The same drawable is the
        // placeholder and the error image, so the view shows it even if loading fails. Disk and
        // memory caching are both off, so the image is decoded again each time the view is
        // created.
        Glide.with(this).load(R.drawable.about_us)
            .apply(
                RequestOptions().transform(FitCenter())
                    .placeholder(R.drawable.about_us)
                    .error(R.drawable.about_us)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .into(requireView().findViewById<ImageView>(R.id.ivImage))

        // trimIndent removes the shared leading indentation and the blank first and last lines.
        requireView().findViewById<TextView>(R.id.tvText).text = """
            तेरापंथ धर्मसंघ के अधिशास्ता आचार्य श्री महाश्रमण के दिशा निर्देशन में कार्यरत , धर्मसंघ की युवाशक्ति का ऊर्जावान संग़ठन है - तेरापंथ युवक परिषद् , अहमदाबाद ।
            तेयुप अहमदाबाद अभातेयुप द्वारा निर्देशित सेवा , संस्कार एवं संग़ठन जैसे आध्यत्मिक त्रिआयमो को परिपूर्ण करती हुई सामाजिक सेवा में अग्रसर है।
            1000 के करीब युवाओं के संग़ठन ने अपने कार्यो से न केवल अहमदाबाद में अपितु केंद्र में भी अपनी पहचान प्रस्थापित की है ।
            समय समय पर पूज्य प्रवर की सेवा उपासना के साथ साथ अहमदाबाद में आवागमन कर रहे चारित्र आत्मो की सेवा एवं गोचरी सेवा में परिषद् सदैव अग्रसर रहती है ।
            परिषद् द्वारा अनेक सामाजिक  सेवाकीय कार्य किये जाते है जिसमे मुख्यतः ब्लड डोनेशन कैंप , मेडिकल कैंप , योग कैंप , eye डोनेशन जागृति कैंप जैसे अनेक कार्य किये जा रहे है ।
            मानव सेवा को समर्पित आचार्य तुलसी डायग्नोस्टिक सेंटर का सफल संचालन भी तेयुप द्वारा किया जा रहा है । रियायती शुल्क द्वार ब्लड टेस्ट चेकउप से समाज के सभी वर्ग लाभांवित हो रहे है ।
            तेरापंथ किशोर मंडल अहमदाबाद तेयुप के अंतर्गत अनेक कार्य कर रही है ।
        """.trimIndent()

    }

}
