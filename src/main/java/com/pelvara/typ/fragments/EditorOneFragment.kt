/*
 * Shows a static page made of one image and one long block of Hindi text, both fixed in code.
 * onCreateView inflates the layout. onViewCreated then loads the image through Glide and sets the
 * TextView text. That second step depends on the first, because it looks its views up in the
 * inflated tree.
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

class EditorOneFragment : Fragment() {
    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself, and a view that already has a parent cannot be added again.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_editors_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The context!! call throws if the fragment is not attached, so this must run while it is.
        // The same drawable serves as the source, the placeholder and the error image. With both
        // disk and memory caching turned off, every new view decodes the resource again instead of
        // reusing a cached bitmap.
        Glide.with(context!!)
            .asBitmap()
            .load(R.drawable.first_editor)
            .apply(
                RequestOptions()
                    .error(R.drawable.first_editor)
                    .placeholder(R.drawable.first_editor)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .into(requireView().findViewById<ImageView>(R.id.ivFirst))
        // requireView() returns the same view passed to this method. The text is set in code
        // rather than in the layout, with "\n\n" producing a blank line between paragraphs.
        requireView().findViewById<TextView>(R.id.tvFirstText).text = "आराध्य देव के श्री चरणों में भावभरा वंदन। " +
                "युवा शक्ति के प्रेरणा स्रोत शांतिदूत,महातपस्वी आचार्य श्री महाश्रमणजी" +
                " के चरणों में सभक्ति वंदना। ममतामई मातृहृदया साध्वी प्रमुखा श्री " +
                "कनकप्रभाजी एवं समस्त चरित्र आत्माओं के श्री चरणों में सादर सविधि वंदना।" +
                "\n\n" +
                "सेवा संस्कार एवं संगठन का एक अनुपम उदाहरण है - 'तेरापंथ युवक परिषद'। तेयुप" +
                " अहमदाबाद सेवा, संस्कार के साथ साथ संगठन का भी बेजोड़ कार्य कर रही है। \n\n" +
                "वर्ष 2018-19 में अखिल भारतीय तेरापंथ युवक परिषद द्वारा निर्देशित कार्यक्रम " +
                "'युवा संगम' में स्थानीय संस्थाओं में 15 से 21 साल के किशोर एवं 21 से 45" +
                " साल के युवकों का समस्त विवरण Directory के माध्यम से प्रेषित करने का " +
                "कार्य सौंपा गया।  Directory समाज के लिए उपयोगी बने, परिषद के अन्य गतिविधियों का भी " +
                "प्रचार प्रसार हो इसलिए Mobile App के द्वारा प्रेषित करने का निर्णय लिया गया। इस " +
                "App में गुजरात की सभी 21 परिषदों को समावेश किया गया है।\n\n" +
                "संपूर्ण विवरण एकत्रित करने में कार्यकर्ताओं का काफी श्रम लगा।  Mobile App के" +
                " निर्माण में उपाध्यक्ष राकेश वर्मा, संपादक सुरेश मेहता, दिनेश शर्मा एवं" +
                " महेश जोशी का विशेष सहयोग प्राप्त हुआ और अर्थसंकलन में भाई श्री नरेश गुप्ता का विशेष श्रम रहा। " +
                "उनके प्रति हृदय से आभारी हूँ।\n\n" +
                "समस्त समाज के लिए Mobile App उपयोगी बने ऐसी अभिलाषा सह\n\n" +
                "कमल पटेल\n" +
                "(अध्यक्ष 2018-19)"
    }
}
