/*
 * Shows a Wi-Fi setup header screen: a description, a content line, a spinner of Wi-Fi names and a
 * password input with a show-password button. The host creates it through newInstance and then
 * drives it with the enable, set and spinner methods. Those methods use view fields bound in
 * onCreateView, so they must be called after it. The spinner's selection is mirrored in
 * mSelected_Index, where -1 means none, and getSelectSSID reads the name back through the adapter.
 * A show-password click toggles the input between masked and visible text, then tells the
 * listener.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bronci.jalacam.R;

import java.util.ArrayList;

public class TitleFragment extends Fragment {
    private final static String TAG = TitleFragment.class.getSimpleName();
    private final static boolean DEBUG = true;

    /**
     * Set per instance by newInstance. A fragment recreated by the system has none, and the
     * show-password click then tells no one.
     */
    private Listener mListener = null;

    private TextView mDescriptionTv = null;
    private TextView mContentTv = null;
    private Spinner mWiFiSpinner = null;
    private EditText mInputEt = null;
    private RelativeLayout mInputLayout = null;
    private View mShowPasswordBt = null;

    /* Wi-Fi Spinner */
    private ArrayAdapter<String> mSpinnerAdapter = null;
    /**
     * Position of the chosen spinner entry, or -1 for none. It is updated by the spinner's
     * selection callbacks, clearSpinner and selectSpinnerBySSID, and read by getSelectSSID,
     * getSelectedIndex and isSpinnerSelected.
     */
    private int mSelected_Index = -1;

    /**
     * Host callback fired after each show-password click, once the input type has already been
     * toggled.
     */
    public interface Listener {
        void onClickShowPassword();
    }

    // instantiate
    public static TitleFragment newInstance(Listener listener) {
        Log.d(TAG, "newInstance()");

        // The listener is stored on the instance rather than in the arguments Bundle, so it is
        // not restored when the system recreates the fragment.
        TitleFragment fragment = new TitleFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_wifisetup_title, container, false);
        // Binds every view field. The public enable and set methods below dereference those
        // fields, so they work only after onCreateView has run.
        initialView(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /* View */
    private void initialView(View view) {
        Log.d(TAG, "initialView()");

        mDescriptionTv = (TextView) view.findViewById(R.id.wifisetup_title_DescriptionTv);
        mContentTv = (TextView) view.findViewById(R.id.wifisetup_title_ContentTv);

        mWiFiSpinner = (Spinner)view.findViewById(R.id.wifisetup_title_WiFiSp);
        mWiFiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the adapter position, so it can be passed straight to
                // mSpinnerAdapter.getItem.
                mSelected_Index = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                mSelected_Index = -1;
            }
        });

        mInputEt = (EditText) view.findViewById(R.id.wifisetup_title_InputEt);
        mInputLayout = (RelativeLayout) view.findViewById(R.id.wifisetup_title_InputLayout);
        mShowPasswordBt = view.findViewById(R.id.wifisetup_title_ShowPassWordBt);
        mShowPasswordBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input type flips before the listener runs, so the host sees the new shown or
                // masked state.
                updateInputType();
                if (mListener != null)
                    mListener.onClickShowPassword();
            }
        });
    }

    public void enableDescription(boolean show) {
        if (show)
            mDescriptionTv.setVisibility(View.VISIBLE);
        else
            mDescriptionTv.setVisibility(View.GONE);
    }

    public void enableContent(boolean show) {
        if (show)
            mContentTv.setVisibility(View.VISIBLE);
        else
            mContentTv.setVisibility(View.GONE);
    }

    public void enableInput(boolean show) {
        if (show) {
            mInputLayout.setVisibility(View.VISIBLE);
        } else {
            mInputLayout.setVisibility(View.GONE);
        }
    }

    public void enableShowPasswordView(boolean show){
        if (show) {
            mShowPasswordBt.setVisibility(View.VISIBLE);
        } else {
            mShowPasswordBt.setVisibility(View.GONE);
        }
    }

    public void enableWiFiSpinner(boolean show) {
        if (show) {
            mWiFiSpinner.setVisibility(View.VISIBLE);
        } else {
            mWiFiSpinner.setVisibility(View.GONE);
        }
    }

    public void setDescriptionText(String description) {
        mDescriptionTv.setText(description);
    }

    public void setContentText(String content) {
        mContentTv.setText(content);
    }

    /**
     * resid is a color resource id, not a color value. It is resolved through getResources, which
     * needs the fragment attached.
     */
    public void setContentTextColor(int resid) {
        mContentTv.setTextColor(getResources().getColor(resid));
    }

    /* Spinner */
    public void setSpinnerArrayAdapter(ArrayList<String> list) {
        try {
            // The list is copied into an array, so later changes to the ArrayList do not reach the
            // spinner. If the list or a needed object is null, the NullPointerException is only
            // logged.
            mSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.simple_spinner_item,
                    list.toArray(new String[0]));
            mSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mWiFiSpinner.setAdapter(mSpinnerAdapter);
        } catch (NullPointerException e){
            Log.e(TAG, "NullPointerException:"+ e.toString());
        }
    }

    public void clearSpinner() {
        if (mWiFiSpinner == null)
            return;

        // Setting a null adapter empties the spinner. The index is reset explicitly so
        // getSelectSSID does not read a stale position.
        mSpinnerAdapter = null;
        mWiFiSpinner.setAdapter(mSpinnerAdapter);
        mSelected_Index = -1;
    }

    public void selectSpinnerBySSID(String nowssid) {

        if (DEBUG)
            Log.d(TAG, "selectSpinnerBySSID nowssid = " + nowssid );

        // getPosition returns -1 when the SSID is not among the items. Example with items [A, B]:
        // nowssid B gives index 1 and moves the spinner; nowssid C records index 0 without moving
        // the spinner; an empty nowssid leaves the index unchanged. The adapter must have been set
        // first.
        int index = mSpinnerAdapter.getPosition(nowssid);
        if (index != -1) {
            mWiFiSpinner.setSelection(index);
            mSelected_Index = index;
        } else if (!nowssid.isEmpty()) {
            mSelected_Index = 0;
        }
    }

    public String getSelectSSID() {
        // Returns an empty string, not null, when nothing is selected.
        return mSelected_Index != -1 ? mSpinnerAdapter.getItem(mSelected_Index) : "";
    }

    public int getSelectedIndex() {
        return mSelected_Index;
    }

    public boolean isSpinnerSelected() {
        if (DEBUG)
            Log.d(TAG, "isSpinnerSelected mSelected_Index = " + mSelected_Index );

        return mSelected_Index != -1;
    }

    /* Input */
    public EditText getInput() {
        return mInputEt;
    }

    private void updateInputType() {
        // The button's selected flag is the only record of whether the password is shown.
        // Unselected switches to visible text and marks the button selected; selected switches
        // back to masked text. Either way the cursor is put after the last character.
        if (!mShowPasswordBt.isSelected()) {
            mInputEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mInputEt.setSelection(mInputEt.getText().length());
            mShowPasswordBt.setSelected(true);
        } else {
            mInputEt.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mInputEt.setSelection(mInputEt.getText().length());
            mShowPasswordBt.setSelected(false);
        }
    }

    public void setInputText(String text, boolean selectAll) {
        mInputEt.setText(text);
        if(selectAll) {
            // Selecting from 0 to text.length() highlights the whole new text, so typing replaces
            // it. text must not be null here.
            mInputEt.setSelection(0, text.length());
        }
    }

    public String getInputText() {
        return mInputEt.getText().toString();
    }

}
