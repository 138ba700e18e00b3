/*
 * Shows one Continue/Next button and reports its clicks to the Listener given to newInstance. The
 * listener is held in a static field, so all instances share it.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bronci.jalacam.R;

public class SingleButtonFragment extends Fragment {
    public interface Listener
    {
        void onClickContinueOrNext();
    }

    private static Listener mListener;
    private Button mContinueOrNextBt;

    public static SingleButtonFragment newInstance(Listener listener)
    {
        mListener = listener;
        return new SingleButtonFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wifisetup_single_buttons, container, false);
        mContinueOrNextBt = (Button) view.findViewById(R.id.wifisetup_single_continueOrNextBt);
        mContinueOrNextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click goes to whichever listener the most recent newInstance call stored.
                mListener.onClickContinueOrNext();
            }
        });
        return view;
    }

    // ContinueOrNext Button
    public void setSingleButtonText(String text)
    {
        // Both setters act on the button created in onCreateView, so they may only be called after
        // the fragment's view exists.
        mContinueOrNextBt.setText(text);
    }

    public void enableSingleButton(boolean enable)
    {
        mContinueOrNextBt.setEnabled(enable);
    }
}
