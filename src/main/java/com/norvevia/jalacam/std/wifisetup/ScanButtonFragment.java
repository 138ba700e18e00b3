/*
 * Shows the Scan and Next buttons of a Wi-Fi setup screen and passes their clicks to a Listener
 * supplied by the caller. The owning activity drives each button's enabled state, text and
 * background through the public setters. newInstance keeps the listener in a static field, so
 * every instance shares it and it must be set before onCreateView runs. onCreateView reports
 * onCreateViewFinish once the buttons exist, so the owner can set their first state.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bronci.jalacam.R;

public class ScanButtonFragment extends Fragment {
    private static final boolean DEBUG = true;
    private static final String TAG = ScanButtonFragment.class.getSimpleName();

    public interface Listener
    {
        void onCreateViewFinish();
        void onClickScan();
        void onClickNext();
    }

    /**
     * Static, so the most recent newInstance call decides which listener every instance of this
     * fragment notifies.
     */
    private static Listener mListener;
    private Button mScanBt;
    private Button mNextBt;

    public static ScanButtonFragment newInstance(Listener listener)
    {
        mListener = listener;
        return new ScanButtonFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_wifisetup_scan_buttons, container, false);
        mScanBt = (Button) view.findViewById(R.id.wifisetup_scan_scanBt);
        mScanBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickScan();
            }
        });

        mNextBt = (Button) view.findViewById(R.id.wifisetup_scan_nextBt);
        mNextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickNext();
            }
        });

        // Fires only after both buttons are found and wired, so the listener may call the enable
        // methods on real views.
        mListener.onCreateViewFinish();
        return view;
    }

    // Next Button
    public void enableNextButton(boolean enable)
    {
        // Before onCreateView the field is null and the call is ignored without failing; the
        // requested state is not remembered for later.
        if(mNextBt == null)
            return;

        if (DEBUG) Log.d(TAG, "enableNextButton enable = " + enable);
        mNextBt.setEnabled(enable);
    }

    public void setNextButtonText(String text)
    {
        // The text and background setters have no null check, unlike the enable methods, so they
        // need the view to exist already.
        mNextBt.setText(text);
    }

    public void setNextButtonBackground(int resid)
    {
        mNextBt.setBackground(getResources().getDrawable(resid));
    }

    // Scan Button
    public void enableScanButton(boolean enable)
    {
        if(mScanBt == null)
            return;

        if (DEBUG) Log.d(TAG, "enableScanButton enable = " + enable);
        mScanBt.setEnabled(enable);
    }

    public void setScanButtonText(String text)
    {
        mScanBt.setText(text);
    }

    public void setScanButtonBackground(int resid)
    {
        mScanBt.setBackground(getResources().getDrawable(resid));
    }
}
