/*
 * Shared fragment base that builds and reads "prefix text" strings for text fields. The prefix is
 * drawn in light gray, and the text after the single joining space is drawn in gray.
 */
package com.dalsarex.toway.fragments;

import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;

import com.dalsarex.toway.R;

import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;

public class BaseFragment extends Fragment{

    ViewGroup container;
    FragmentTransaction fTrans;


    /**
     * The two spans cover [0, prefix.length()) and [prefix.length()+1, end), so the joining space
     * gets no color span; for prefix "From" and src "Park" the spans cover "From" and "Park".
     */
    public Spannable setPrefixEditText(String prefix, String src){
        Spannable et = new SpannableString(prefix+" "+src);
        et.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_gray)),0,prefix.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        et.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)),prefix.length()+1,et.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return et;
    }


    /**
     * Returns characters from index prefix.length() onward, so any leading space inserted by
     * setPrefixEditText is kept. Text shorter than the prefix throws
     * StringIndexOutOfBoundsException.
     */
    public String getWithoutPrefixEditText(String prefix,EditText et){
        return et.getText().toString().substring(prefix.length(),et.getText().toString().length());
    }

}
