/*
 * Presents the printer test screen, with a row of radio buttons for the available printers, action
 * buttons and a result area. Every action is forwarded to a hosting activity that implements
 * OnPrintTestClickedListener. The activity pushes data in through setPrinterList, which rebuilds
 * the row, selects the first printer and shows the label calibration button only for label
 * printers, and through showResult, which writes the trimmed result text. Choosing another printer
 * updates mPrinterName, clears the result, refreshes that button and reports onSwitchPrinter.
 * setPrinterList, showResult and the click handlers all read mView, so they need onCreateView to
 * have run first.
 */
package com.mt.retail.platform.printer.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mt.retail.platform.printer.MtBitmap;
import com.mt.retail.platform.printer.R;

import java.util.List;

public class FragmentPrintTest extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Cached statically until the fragment is detached, so getInstance ignores the parameters of
     * every call in between and returns the same fragment.
     */
    private static FragmentPrintTest mInstance;

    private OnPrintTestClickedListener mListener;

    private String mPrinterName;
    private View mView;

    public FragmentPrintTest() {
        // Required empty public constructor
    }

    public static FragmentPrintTest getInstance(String param1, String param2) {
        if (mInstance != null) {
            return mInstance;
        }
        mInstance = new FragmentPrintTest();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        mInstance.setArguments(args);
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_print_test, container, false);
        initView();
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPrintTestClickedListener) {
            mListener = (OnPrintTestClickedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // A detached fragment is not handed out again, nor kept with its view and activity.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * The first entry becomes the current printer, matching the button refreshPrinterList checks.
     * An empty list throws from list.get(0) after the row has already been cleared. synchronized
     * makes concurrent calls on the same fragment run one at a time.
     */
    public synchronized void setPrinterList(List<String> list) {
        refreshPrinterList(list);
        mPrinterName = list.get(0);
        hideOrShowView();
    }

    /**
     * Case-sensitive substring test: "label_80" and "auto" match, but "Label" does not. A null
     * name, meaning no printer chosen yet, counts as not a label printer.
     */
    private boolean isLabelPrinter() {
        return (mPrinterName != null)
                && (mPrinterName.contains("label")
                || mPrinterName.contains("auto"));
    }

    private void hideOrShowView() {
        Button calibrateLabelBtn = mView.findViewById(R.id.idCalibrateLabelPaper);
        if (isLabelPrinter()) {
            calibrateLabelBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so the neighbouring buttons do not
            // shift when it is hidden.
            calibrateLabelBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshPrinterList(List<String> list) {
        RadioGroup radioGroup = mView.findViewById(R.id.idRGPrinterListTest);
        // Clearing first lets a repeated call replace the buttons instead of appending duplicates;
        // the listener of an earlier call goes too.
        radioGroup.setOnCheckedChangeListener(null);
        radioGroup.removeAllViews();
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 50-pixel gap after each button; the one params object is shared by every button added
        // below.
        params.rightMargin = 50;

        for (int i = 0; i < list.size(); i++) {
            RadioButton radioButton = new RadioButton(mView.getContext());
            setRadioBtnAttribute(radioButton, list.get(i));
            radioGroup.addView(radioButton, params);
            // Checked while the group has no listener, so building the row does not fire
            // onSwitchPrinter; setPrinterList sets mPrinterName itself.
            if (i == 0) {
                radioButton.setChecked(true);
            }
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The checked button's label becomes the printer name, so the name reported is exactly
            // one of the strings given to setPrinterList.
            RadioButton radioButton = mView.findViewById(checkedId);
            mPrinterName = radioButton.getText().toString();
            refreshView();
            mListener.onSwitchPrinter(mPrinterName);
        });
    }

    /**
     * Clears the previous result and, in debug mode, the bitmap preview, then updates the
     * calibration button for the new printer. getActivity must be non-null here, which holds while
     * the fragment is attached.
     */
    private void refreshView(){
        final Activity currentActivity = getActivity();
        TextView resultView = mView.findViewById(R.id.idResultView);
        currentActivity.runOnUiThread(() -> resultView.setText(""));
        hideOrShowView();
        if (MtBitmap.getEnableDebug()) {
            ImageView imageView = mView.findViewById(R.id.imageViewLabelBitmap);
            currentActivity.runOnUiThread(() -> imageView.setImageBitmap(null));
        }
    }

    private void setRadioBtnAttribute(RadioButton radioButton, String text) {
        radioButton.setText(text);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setTextSize(24);
    }

    /**
     * Stores the trimmed text in mParam1 and sets it through runOnUiThread, which runs at once on
     * the UI thread and posts otherwise. cmd does not affect what is shown.
     */
    public void showResult(int cmd, String result) {
        mParam1 = result.trim();
        final String result_str = mParam1;
        final Activity currentActivity = getActivity();
        TextView resultView = mView.findViewById(R.id.idResultView);
        currentActivity.runOnUiThread(() -> resultView.setText(result_str));

        // In debug mode shows the saved bitmap, read on the caller's thread and shown on the UI
        // thread; a read failure is only printed and leaves the image unchanged.
        if (MtBitmap.getEnableDebug()) {
            try {
                ImageView imageView = mView.findViewById(R.id.imageViewLabelBitmap);
                Bitmap labelBitmap = MtBitmap.readBitmapFromFile("org_pic.png");
                currentActivity.runOnUiThread(() -> imageView.setImageBitmap(labelBitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires each action button to one listener method behind a null check, so clicks after
     * onDetach are ignored. The InterruptedException from the two print callbacks is printed and
     * swallowed because a click lambda cannot throw a checked exception.
     */
    public void initView() {
        Button printPicBtn = mView.findViewById(R.id.idPrintPic);
        printPicBtn.setOnClickListener(v -> {
            if (mListener != null) {
                try {
                    mListener.onPrintPictureClicked();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        Button printTicketBtn = mView.findViewById(R.id.idPrintTicket);
        printTicketBtn.setOnClickListener(v -> {
            if (mListener != null) {
                try {
                    mListener.onPrintTicketClicked();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        Button printerListBtn = mView.findViewById(R.id.idPrinterList);
        printerListBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onQueryPrintListClicked();
            }
        });

        Button getFirmwareBtn = mView.findViewById(R.id.idGetFirmware);
        getFirmwareBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onQueryPrinterFirmwareVerClicked();
            }
        });

        Button getPrinterStatus = mView.findViewById(R.id.idGetPrinterStatus);
        getPrinterStatus.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onQueryPrintStatusClicked();
            }
        });

        Button calibratePaperOutBtn = mView.findViewById(R.id.idCalibrateTicketPaper);
        calibratePaperOutBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCalibrateOutOfPaperClicked();
            }
        });

        Button calibrateLabelPaperBtn = mView.findViewById(R.id.idCalibrateLabelPaper);
        calibrateLabelPaperBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCalibrateLabelClicked();
            }
        });

        CheckBox cbLoop = mView.findViewById(R.id.idCbLoop);
        // Reports every toggle of the loop checkbox, on or off, as the new checked state.
        cbLoop.setOnCheckedChangeListener((buttonView, isChecked) -> mListener.onLoopPrintChanged(isChecked));

        Button cutPaperButton = mView.findViewById(R.id.idCutPaper);
        cutPaperButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCutPaperClicked();
            }
        });

        // The same debug preview as showResult, but set directly because onCreateView already runs
        // on the UI thread. Any exception only prints a stack trace.
        if (MtBitmap.getEnableDebug()) {
            try {
                ImageView imageView = mView.findViewById(R.id.imageViewLabelBitmap);
                imageView.setImageBitmap(MtBitmap.readBitmapFromFile("org_pic.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Implemented by the hosting activity; onAttach rejects any other context.
     */
    public interface OnPrintTestClickedListener {
        void onPrintPictureClicked() throws InterruptedException;

        void onPrintTicketClicked() throws InterruptedException;

        void onQueryPrintListClicked();

        void onQueryPrintStatusClicked();

        void onQueryPrinterFirmwareVerClicked();

        /**
         * Receives the label of the radio button just checked.
         */
        void onSwitchPrinter(String printerName);

        void onCalibrateOutOfPaperClicked();

        void onCalibrateLabelClicked();

        void onLoopPrintChanged(boolean isLoop);

        void onCutPaperClicked();
    }
}
