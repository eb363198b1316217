/*
 * Shows a help page built from English and Myanmar string resources. The third note in each
 * language has parts highlighted with red spans. Each Myanmar view gets the application's typeface
 * before its text is set. The only control is a back button that pops the fragment back stack.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;

public class FaqFragment extends Fragment implements View.OnClickListener
{
    public static FaqFragment newInstance()
    {
        return new FaqFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The view exists here because onCreateView has already run.
        getView().findViewById(R.id.button_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View button)
    {
        // Only the back button is registered, so any click pops.
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_help_use, container, false);

        ((TextView) view.findViewById(R.id.textView_note1)).setText(R.string.faq1_note1);
        ((TextView) view.findViewById(R.id.textView_note2)).setText(R.string.faq1_note2);

        SpannableString note3 = new SpannableString(getString(R.string.faq1_note3));
        // The start and end values are fixed character positions in the faq1_note3 text.
        // SpannableString.setSpan throws IndexOutOfBoundsException when an end is past the text
        // length, so editing that string means recomputing these ranges. EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge from taking the color.
        note3.setSpan(new ForegroundColorSpan(Color.RED), 67, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note3.setSpan(new ForegroundColorSpan(Color.RED), 78, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note3.setSpan(new ForegroundColorSpan(Color.RED), 106, 126, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note3.setSpan(new ForegroundColorSpan(Color.RED), 136, 148, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.textView_note3)).setText(note3);

        // The typeface is taken once from AppApplication and set on each Myanmar view below.
        AppApplication app = (AppApplication)getActivity().getApplication();

        TextView textView = (TextView) view.findViewById(R.id.textView_myanmarTitle1);
        textView.setTypeface(app.getTypeface());
        textView.setText(R.string.faq1_myanmar_title1);

        textView = (TextView) view.findViewById(R.id.textView_myanmarTitle2);
        textView.setTypeface(app.getTypeface());
        textView.setText(R.string.faq1_myanmar_title2);
        textView.setTextColor(Color.BLUE);

        textView = (TextView) view.findViewById(R.id.textView_myanmarNote1);
        textView.setTypeface(app.getTypeface());
        textView.setText(R.string.faq1_myanmar_note1);

        textView = (TextView) view.findViewById(R.id.textView_myanmarNote2);
        textView.setTypeface(app.getTypeface());
        textView.setText(R.string.faq1_myanmar_note2);

        // Same fixed-position rule as note3, against faq1_myanmar_note3. Positions count Java
        // chars, so every combining mark in that text takes its own position.
        SpannableString myanmarNote3 = new SpannableString(getString(R.string.faq1_myanmar_note3));
        myanmarNote3.setSpan(new ForegroundColorSpan(Color.RED), 115, 123, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        myanmarNote3.setSpan(new ForegroundColorSpan(Color.RED), 126, 144, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        myanmarNote3.setSpan(new ForegroundColorSpan(Color.RED), 147, 175, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        myanmarNote3.setSpan(new ForegroundColorSpan(Color.RED), 178, 198, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView = (TextView) view.findViewById(R.id.textView_myanmarNote3);
        textView.setTypeface(app.getTypeface());
        textView.setText(myanmarNote3);

        return view;
    }
}
