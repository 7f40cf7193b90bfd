/*
 * Shows and edits the settings of one selected printer, keyed by mPrinterName. onAttach binds the
 * hosting context as the callback target. onCreateView inflates the layout, and initView reads
 * each stored value through MtPreferencesUtil, fills the widgets and installs the +/- buttons,
 * switches and radio groups. Edits update a cached field and the shown text, then report the
 * preference key and value to the host through onPrinterConfigChanged; some handlers also save the
 * value themselves. setPrinterList rebuilds the printer radio buttons, and picking a printer
 * reloads every widget through refreshView, which shows either label controls or cut-paper
 * controls depending on the printer name.
 */
package com.mt.retail.platform.printer.UI;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.platform.printer.MtPrinterList;
import com.mt.retail.platform.printer.R;

import java.util.List;

public class FragmentPrintConfig extends Fragment {
    /**
     * Speed moves in steps of 10 between 60 and 150. The default 125 is off the grid that starts
     * at 60, so from 125 the plus button stops at 145, because 155 would pass 150. After a clamp
     * to 60, the value climbs 70, 80 and so on up to 150.
     */
    private static final int PRINT_SPEED_DEFAULT = 125;
    private static final int PRINT_SPEED_STEP = 10;
    private static final int PRINT_SPEED_MIN = 60;
    private static final int PRINT_SPEED_MAX = 150;

    /**
     * Contrast moves by one between 0 and 8 and starts at 4. There is no step constant; the
     * handlers add or subtract 1 directly.
     */
    private static final int PRINT_CONTRAST_MIN = 0;
    private static final int PRINT_CONTRAST_MAX = 8;
    private static final int PRINT_CONTRAST_DEFAULT = 4;

    /**
     * The cut percent moves by 2 between 1 and 70 and starts at 70. Because the handlers clamp to
     * either bound, odd values such as 1 or 69 can appear.
     */
    private static final int CUT_PAPER_PERCENT_DEFAULT = 70;
    private static final int CUT_PAPER_MIN = 1;
    private static final int CUT_PAPER_MAX = 70;
    private static final int CUT_PAPER_STEP = 2;
    //margin
    private static final int PRINT_MARGIN_STEP = 2;
    /**
     * Both margins share these bounds: a step of 2 from 0 up to 112, with 0 as the default.
     */
    private static final int PRINT_MARGIN_MIN = 0;
    private static final int PRINT_MARGIN_MAX = 112;
    private static final int PRINT_MARGIN_DEFAULT = PRINT_MARGIN_MIN;
    //offset
    private static final int PRINT_OFFSET_STEP = 4;
    /**
     * The rollback offset moves by 4 between 0 and 240 and defaults to 16, so four minus presses
     * from the default reach 0.
     */
    private static final int PRINT_OFFSET_MIN = 0;
    private static final int PRINT_OFFSET_MAX = 240;
    private static final int PRINT_OFFSET_DEFAULT = 16;
    //switch, default
    private static final int PRINT_ROLL_BACK_SW_DEFAULT = 0;
    private static final int PRINT_TAKE_UP_DETECTION_DEFAULT = 0;
    private static final int PRINT_MOTOR_DIRECTION_DEFAULT = 0;
    private static final int PRINT_BLACK_DETECTION_DEFAULT = 0;
    /**
     * Rotation is the only switch whose default is on (1).
     */
    private static final int PRINT_ROTATE_LABEL_IMAGE_DEFAULT = 1;
    //cut paper mode
    private static final int CUT_PAPER_MODE_DEFAULT = 0;

    /**
     * The paper type stored under KEY_PRINT_BLACK_DETECTION: 1 checks the black mark button, and
     * any other value checks the normal button.
     */
    private int mPaperTypeValue = 0;
    /**
     * The cut mode is 0 when the default cut button is checked and 1 when the position button is
     * checked.
     */
    private int mCutPaperMode;

    /**
     * These cached values mirror the text fields. The +/- handlers step from these fields and
     * never parse the text, so each place that sets a text must also set its field.
     */
    private int mPrintSpeedValue = PRINT_SPEED_DEFAULT;
    private int mPrintContrastValue = PRINT_CONTRAST_DEFAULT;
    private int mCutPaperPercent;
    private int mLeftMarginValue;
    private int mRightMarginValue;
    /**
     * Only refreshView fills this field, and only for label printers; no widget in this class
     * shows or edits it.
     */
    private int mMotorDirectionValue;
    private int mRollbackOffsetValue;
    private int mEnableRollbackValue;
    private int mTakeUpDetectionValue;
    private int mEnableRotateValue;
    private int mExtendOutputPaperValue;

    /**
     * The inflated root view. Every findViewById in this class goes through it, so any method that
     * uses it needs onCreateView to have run first.
     */
    private View mView;
    /**
     * Serves as the preference namespace and is passed with every callback. setCurrentPrinter and
     * the printer radio group assign it, and both store the automatic 2-inch description as the
     * label 2-inch description.
     */
    private String mPrinterName;
    private RadioGroup mRdoGrpPaperType;
    private RadioGroup mRdoGrpMotorDirection;
    private Switch mRollBackSwitch;
    private Switch mSwitchTakeUpDetection;
    private Switch mRotateSwitchView;

    private EditText mEditTextSpeed;
    private EditText mEditTextContrast;
    private EditText mEditTextLeftMargin;
    private EditText mEditTextRightMargin;
    private EditText mEditTextRollbackOffset;
    private EditText mEditTextExtendOutputPaper;
    private EditText mEditTextCutPaperPercent;


    /**
     * Set in onAttach and cleared in onDetach, so every handler that calls it depends on the
     * fragment being attached.
     */
    private OnPrinterConfigChangedListener mListener;

    /**
     * The host implements this. onPrinterConfigChanged receives the printer, the preference key
     * and the new int value. onSwitchPrinter receives the radio button text as shown, before the
     * auto-to-label mapping. onUpgradeFwClicked receives the mapped name.
     */
    public interface OnPrinterConfigChangedListener {
        void onPrinterConfigChanged(String inPrinter, String inConfig, int value);

        void onSwitchPrinter(String currentPrinter);

        void onUpgradeFwClicked(String currentPrinter);
    }

    /**
     * Returns a new fragment with no printer chosen; mPrinterName stays null until
     * setCurrentPrinter or setPrinterList supplies one.
     */
    public static FragmentPrintConfig getInstance() {
        return new FragmentPrintConfig();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host context without the callbacks fails at attach time with a RuntimeException, not
        // later on the first edit.
        if (context instanceof OnPrinterConfigChangedListener) {
            mListener = (OnPrinterConfigChangedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPrinterConfigChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context;

        // mView is assigned before initView runs, because every init method finds its widgets
        // through it.
        mView = inflater.inflate(R.layout.fragment_config_print, container, false);
        context = mView.getContext();
        initView(context);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the detached host.
        mListener = null;
    }

    /**
     * Loads each setting for the current name and binds its widgets; when nothing is stored, the
     * constant default is used. The label widgets and the cut-paper widgets are both bound here,
     * whatever the printer kind, so hideOrShowLabelView and refreshView later find every field
     * assigned. Visibility is not set here.
     */
    private void initView(Context context) {
        int value;

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_SPEED, PRINT_SPEED_DEFAULT);
        initPrintSpeed(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_CONTRAST, PRINT_CONTRAST_DEFAULT);
        initPrintContrast(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN, PRINT_MARGIN_DEFAULT);
        initLeftMargin(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN, PRINT_MARGIN_DEFAULT);
        initRightMargin(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_MODE, CUT_PAPER_MODE_DEFAULT);
        initCutPaperMode(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT, CUT_PAPER_PERCENT_DEFAULT);
        initCutPaperPercent(value);

        // Label settings are read and bound even when the current printer is not a label printer.
        initLabelConfig(context);

        initUpgradeFW();
    }

    /**
     * Reads the offset, roll-back, take-up, paper type and rotation for mPrinterName and binds the
     * matching widgets. Motor direction is not read here; only refreshView loads it.
     */
    private void initLabelConfig(Context context) {
        int value;

        MtLog.d("initLabelConfig: %s", mPrinterName);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET, PRINT_OFFSET_DEFAULT);
        initRollBackOffset(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_ROLL_BACK, PRINT_ROLL_BACK_SW_DEFAULT);
        initRollBackSwitch(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_TAKE_UP_DETECTION, PRINT_TAKE_UP_DETECTION_DEFAULT);
        initTakeUpDetection(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_BLACK_DETECTION, PRINT_BLACK_DETECTION_DEFAULT);
        initPaperType(value);

        value = MtPreferencesUtil.getConfiguration(context, mPrinterName, MtPreferencesUtil.KEY_PRINT_ROTATE_LABEL_IMAGE, PRINT_ROTATE_LABEL_IMAGE_DEFAULT);
        initRotateSwitch(value);
    }

    /**
     * Function: initUI related Column that
     * <p>
     * Called By:
     * when Fragment Config is show or printer have been changed
     */
    private void refreshView(Context context, String inDefaultPrinter) {
        int speed;
        int contrast;
        int leftMargin;
        int rightMargin;
        int cutPaperMode;
        int offset;
        int enableRollBack;
        int enableTakeUp;
        int motorDirection;
        int paperType;
        int cutPaperPercent;


        // Reloads the settings for the given name. It writes both the text and the cached field,
        // so the next +/- press steps from the new printer's value. It uses the widget fields that
        // initView assigned, so it needs the view to exist.
        MtLog.d("refresh View, DefaultPrinter %s", inDefaultPrinter);

        // The shared settings are read for every printer kind. The cut mode and percent are read
        // here for label printers too, but only the non-label branch applies them.
        speed = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_SPEED, PRINT_SPEED_DEFAULT);
        contrast = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_CONTRAST, PRINT_CONTRAST_DEFAULT);
        leftMargin = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN, PRINT_MARGIN_DEFAULT);
        rightMargin = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN, PRINT_MARGIN_DEFAULT);
        cutPaperMode = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_MODE, CUT_PAPER_MODE_DEFAULT);
        cutPaperPercent = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT, CUT_PAPER_PERCENT_DEFAULT);
        //set speed,contrast ,margin
        mEditTextSpeed.setText(String.valueOf(speed));
        // The field is set together with the text; without it, the speed buttons would keep
        // stepping from the previous printer's value.
        mPrintSpeedValue = speed;
        mEditTextContrast.setText(String.valueOf(contrast));
        mPrintContrastValue = contrast;
        mEditTextLeftMargin.setText(String.valueOf(leftMargin));
        mLeftMarginValue = leftMargin;
        mEditTextRightMargin.setText(String.valueOf(rightMargin));
        mRightMarginValue = rightMargin;

        //Label show:update UI
        hideOrShowLabelView();
        // The same name test decides visibility, so only the group that is about to show receives
        // new values. The hidden group keeps whatever it last displayed.
        if (isLabelPrinter()) {
            offset = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET, PRINT_OFFSET_DEFAULT);
            enableRollBack = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_ROLL_BACK, PRINT_ROLL_BACK_SW_DEFAULT);
            enableTakeUp = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_TAKE_UP_DETECTION, PRINT_TAKE_UP_DETECTION_DEFAULT);
            motorDirection = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_TAKE_UP_MOTOR_DIRECTION, PRINT_MOTOR_DIRECTION_DEFAULT);
            paperType = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_BLACK_DETECTION, PRINT_BLACK_DETECTION_DEFAULT);
            mEnableRotateValue = MtPreferencesUtil.getConfiguration(context, inDefaultPrinter, MtPreferencesUtil.KEY_PRINT_ROTATE_LABEL_IMAGE, PRINT_ROTATE_LABEL_IMAGE_DEFAULT);
            mEditTextRollbackOffset.setText(String.valueOf(offset));
            mRollbackOffsetValue = offset;
            // When the checked state actually changes, the listener from initRollBackSwitch runs:
            // it saves the value again and notifies the host. Setting the same state does nothing.
            mRollBackSwitch.setChecked(enableRollBack != PRINT_ROLL_BACK_SW_DEFAULT);
            mEnableRollbackValue = enableRollBack;
            mSwitchTakeUpDetection.setChecked(enableTakeUp != PRINT_TAKE_UP_DETECTION_DEFAULT);
            mTakeUpDetectionValue = enableTakeUp;
            mMotorDirectionValue = motorDirection;
            // Checking a different paper type button runs the group listener from initPaperType,
            // which saves and reports the type.
            setPaperTypeRadioChecked(paperType);
            mPaperTypeValue = paperType;
            // The rotate listener only notifies the host. For a stored 0 or 1 it writes the same
            // value back, because mEnableRotateValue was already set above.
            mRotateSwitchView.setChecked(mEnableRotateValue != 0);

        } else {
            //cutPaperMode:
            // False: the first radioButton is marked checked
            // otherwise, the second radioButton is marked checked
            RadioButton radioButton;
            // Uses the same mapping as initCutPaperMode: 0 checks the default button, and any
            // other value checks the position button. A changed check fires the group listener,
            // which sets mCutPaperMode, saves it and notifies the host.
            radioButton = (cutPaperMode == CUT_PAPER_MODE_DEFAULT) ?
                    mView.findViewById(R.id.idRadioBtnCutPaperDefault) : mView.findViewById(R.id.idRadioBtnCutPaperPos);
            radioButton.setChecked(true);

            // This lookup uses the same id as initCutPaperPercent, so it returns the widget that
            // method bound.
            mEditTextCutPaperPercent = mView.findViewById(R.id.idEditNumberCutPaperPercent);
            mCutPaperPercent = cutPaperPercent;
            mEditTextCutPaperPercent.setText(String.valueOf(cutPaperPercent));
        }

    }

    /**
     * Speed changes are only reported to the host; unlike the offset and cut handlers, these
     * handlers do not write to preferences.
     */
    private void initPrintSpeed(int value) {

        mEditTextSpeed = mView.findViewById(R.id.idEditNumberSpeed);
        mPrintSpeedValue = value;
        // The TYPE_NULL input type keeps the soft keyboard away, so the value changes only through
        // the buttons.
        mEditTextSpeed.setText(String.valueOf(value));
        //no need to show Alert keyboard
        mEditTextSpeed.setInputType(InputType.TYPE_NULL);
        ImageButton buttonAdd = mView.findViewById(R.id.idButtonAddSpeed);
        buttonAdd.setOnClickListener((View v) -> {
                    // data max PRINT_SPEED_MAX
                    if ((mPrintSpeedValue + PRINT_SPEED_STEP) <= PRINT_SPEED_MAX) {
                        // Reached only when the step stays within 150. A press that would pass 150
                        // changes nothing and reports nothing.
                        mPrintSpeedValue += PRINT_SPEED_STEP;
                        mEditTextSpeed.setText(String.valueOf(mPrintSpeedValue));
                        mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_SPEED, mPrintSpeedValue);
                    }
                }
        );
        ImageButton buttonMinus = mView.findViewById(R.id.idButtonMinusSpeed);
        // Minus clamps instead of refusing: from 65 the step gives 55, so the value becomes 60. At
        // 60 it stays 60, but the press is still reported.
        buttonMinus.setOnClickListener((View v) -> {
                            // data min PRINT_SPEED_MIN
                            if ((mPrintSpeedValue - PRINT_SPEED_STEP) <= PRINT_SPEED_MIN) {
                                mPrintSpeedValue = PRINT_SPEED_MIN;
                            } else {
                                mPrintSpeedValue -= PRINT_SPEED_STEP;
                            }
                            mEditTextSpeed.setText(String.valueOf(mPrintSpeedValue));
                            mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_SPEED, mPrintSpeedValue);
                        }
                );
    }

    /**
     * Contrast changes are reported to the host but not saved here.
     */
    private void initPrintContrast(int value) {
        mEditTextContrast = mView.findViewById(R.id.idEditNumberContrast);
        mPrintContrastValue = value;
        mEditTextContrast.setText(String.valueOf(value));
        //no need to show Alert keyboard
        mEditTextContrast.setInputType(InputType.TYPE_NULL);

        ImageButton buttonAdd = mView.findViewById(R.id.idButtonAddContrast);
        // At 8 a press changes nothing and reports nothing.
        buttonAdd.setOnClickListener((View v) -> {
                    // data is between PRINT_CONTRAST_MIN and PRINT_CONTRAST_MAX
                    if ((mPrintContrastValue + 1) <= PRINT_CONTRAST_MAX) {
                        mPrintContrastValue += 1;
                        mEditTextContrast.setText(String.valueOf(mPrintContrastValue));
                        mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_CONTRAST, mPrintContrastValue);
                    }
                }
        );

        ImageButton buttonMinus = mView.findViewById(R.id.idButtonMinusContrast);
        // From 1 or 0 the value lands on 0, and the press is reported even when the value did not
        // change.
        buttonMinus.setOnClickListener((View v) -> {
                    // data is between PRINT_CONTRAST_MIN and PRINT_CONTRAST_MAX
                    if ((mPrintContrastValue - 1) <= PRINT_CONTRAST_MIN) {
                        mPrintContrastValue = PRINT_CONTRAST_MIN;
                    } else {
                        mPrintContrastValue -= 1;
                    }
                    mEditTextContrast.setText(String.valueOf(mPrintContrastValue));
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_CONTRAST, mPrintContrastValue);
                }
        );
    }

    /**
     * Margin changes are reported to the host but not saved here.
     */
    public void initLeftMargin(int value) {
        mEditTextLeftMargin = mView.findViewById(R.id.idEditNumberLeftMargin);
        mLeftMarginValue = value;
        mEditTextLeftMargin.setText(String.valueOf(value));
        mEditTextLeftMargin.setInputType(InputType.TYPE_NULL);

        ImageButton buttonAdd = mView.findViewById(R.id.idButtonAddLeftMargin);
        // A press that would pass 112 is ignored. From an odd value such as 111 the step gives
        // 113, so the value stays 111.
        buttonAdd.setOnClickListener((View v) -> {
                    // data is between PRINT_MARGIN_MIN and PRINT_MARGIN_MAX
                    if ((mLeftMarginValue + PRINT_MARGIN_STEP) <= PRINT_MARGIN_MAX) {
                        mLeftMarginValue += PRINT_MARGIN_STEP;
                        mEditTextLeftMargin.setText(String.valueOf(mLeftMarginValue));
                        mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN, mLeftMarginValue);
                    }
                }
        );

        ImageButton buttonMinus = mView.findViewById(R.id.idButtonMinusLeftMargin);
        // Unlike speed, minus refuses instead of clamping: from 1 the step would give -1, so the
        // press is ignored, 1 stays, and the host hears nothing.
        buttonMinus.setOnClickListener((View v) -> {
                    // data is between PRINT_MARGIN_MIN and PRINT_MARGIN_MAX
                    if ((mLeftMarginValue - PRINT_MARGIN_STEP) < PRINT_MARGIN_MIN) {
                        return;
                    } else {
                        mLeftMarginValue -= PRINT_MARGIN_STEP;
                    }
                    mEditTextLeftMargin.setText(String.valueOf(mLeftMarginValue));
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_LEFT_MARGIN, mLeftMarginValue);
                }
        );
    }

    /**
     * Follows the same rules as the left margin, applied to the right margin field and key.
     */
    public void initRightMargin(int value) {
        mEditTextRightMargin = mView.findViewById(R.id.idEditNumberRightMargin);
        mRightMarginValue = value;
        mEditTextRightMargin.setText(String.valueOf(value));
        mEditTextRightMargin.setInputType(InputType.TYPE_NULL);
        ImageButton buttonAdd = mView.findViewById(R.id.idButtonAddRightMargin);
        buttonAdd.setOnClickListener((View v) -> {
                    // data is between PRINT_MARGIN_MIN and PRINT_MARGIN_MAX
                    if ((mRightMarginValue + PRINT_MARGIN_STEP) <= PRINT_MARGIN_MAX) {
                        mRightMarginValue += PRINT_MARGIN_STEP;
                        mEditTextRightMargin.setText(String.valueOf(mRightMarginValue));
                        mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN, mRightMarginValue);
                    }
                }
        );

        ImageButton buttonMinus = mView.findViewById(R.id.idButtonMinusRightMargin);
        buttonMinus.setOnClickListener((v) -> {
                    // data is between PRINT_MARGIN_MIN and PRINT_MARGIN_MAX
                    if ((mRightMarginValue - PRINT_MARGIN_STEP) < PRINT_MARGIN_MIN) {
                        return;
                    } else {
                        mRightMarginValue -= PRINT_MARGIN_STEP;
                    }
                    mEditTextRightMargin.setText(String.valueOf(mRightMarginValue));
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_RIGHT_MARGIN, mRightMarginValue);
                }
        );
    }


    /**
     * The offset handlers save the new value under KEY_PRINT_PRINT_OFFSET and then notify the
     * host.
     */
    public void initRollBackOffset(int value) {
        mEditTextRollbackOffset = mView.findViewById(R.id.idEditNumberRollBackOffset);
        mRollbackOffsetValue = value;
        mEditTextRollbackOffset.setText(String.valueOf(value));
        mEditTextRollbackOffset.setInputType(InputType.TYPE_NULL);
        ImageButton buttonAdd = mView.findViewById(R.id.idBtnAddRollBackOffset);
        // When the step would pass 240, the field is set to 240 and the handler returns before the
        // text update, the save and the notification.
        buttonAdd.setOnClickListener((v) -> {
                    // data is between PRINT_OFFSET_MIN and PRINT_OFFSET_MAX
                    if ((mRollbackOffsetValue + PRINT_OFFSET_STEP) > PRINT_OFFSET_MAX) {
                        mRollbackOffsetValue = PRINT_OFFSET_MAX;
                        return;
                    }
                    mRollbackOffsetValue += PRINT_OFFSET_STEP;
                    mEditTextRollbackOffset.setText(String.valueOf(mRollbackOffsetValue));
                    MtLog.d("save configure: %s Offset: %d", mPrinterName, mRollbackOffsetValue);

                    // The save uses the printer name current at click time, so after a switch,
                    // later presses write to the new printer's preferences.
                    MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET, mRollbackOffsetValue);
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET, mRollbackOffsetValue);
                }
        );

        ImageButton buttonMinus = mView.findViewById(R.id.idBtnMinusRollBackOffset);
        // When the step would go below 0, the field is set to 0 and the handler returns before the
        // text update, the save and the notification.
        buttonMinus.setOnClickListener((View v) -> {
                    // data is between PRINT_OFFSET_MIN and PRINT_OFFSET_MAX
                    if ((mRollbackOffsetValue - PRINT_OFFSET_STEP) < PRINT_OFFSET_MIN) {
                        mRollbackOffsetValue = PRINT_OFFSET_MIN;
                        return;
                    } else {
                        mRollbackOffsetValue -= PRINT_OFFSET_STEP;
                    }
                    mEditTextRollbackOffset.setText(String.valueOf(mRollbackOffsetValue));
                    MtLog.d("save configure: %s Offset: %d", mPrinterName, mRollbackOffsetValue);

                    MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET, mRollbackOffsetValue);
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_PRINT_OFFSET, mRollbackOffsetValue);
                }
        );
    }

    public void initRollBackSwitch(int value) {

        mRollBackSwitch = mView.findViewById(R.id.idSwRollBack);
        mEnableRollbackValue = value;
        mRollBackSwitch.setChecked(value != 0);
        // Stores 1 or 0, saves it and notifies the host. It also runs when refreshView changes the
        // checked state in code.
        mRollBackSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            mEnableRollbackValue = (isChecked) ? 1 : 0;
            MtLog.d("initRollBackSwitch: %s RollBackSwitch: %b", mPrinterName, isChecked);

            MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_ROLL_BACK, mEnableRollbackValue);
            mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_ROLL_BACK, mEnableRollbackValue);
        });
    }

    public void initTakeUpDetection(int value) {

        mSwitchTakeUpDetection = mView.findViewById(R.id.idSwTakeUp);
        mTakeUpDetectionValue = value;
        mSwitchTakeUpDetection.setChecked(value != 0);
        // Follows the same pattern as the roll-back switch, for the take-up detection key.
        mSwitchTakeUpDetection.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            mTakeUpDetectionValue = (isChecked) ? 1 : 0;
            MtLog.d("save configure: %s TakeUpDetection: %b", mPrinterName, isChecked);

            MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_TAKE_UP_DETECTION, mTakeUpDetectionValue);
            mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_TAKE_UP_DETECTION, mTakeUpDetectionValue);
        });
    }

    public void initRotateSwitch(int value) {
        mRotateSwitchView = mView.findViewById(R.id.rotateSwitch);
        mEnableRotateValue = value;
        mRotateSwitchView.setChecked(value != 0);
        MtLog.d("UI %s initRotateSwitch: %d", mPrinterName, mEnableRotateValue);
        // Rotation is cached and reported, but this class never saves
        // KEY_PRINT_ROTATE_LABEL_IMAGE.
        mRotateSwitchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mEnableRotateValue = (isChecked) ? 1 : 0;
            MtLog.d("UI2 %s initRotateSwitch: %d", mPrinterName, (isChecked) ? 1 : 0);

            mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_ROTATE_LABEL_IMAGE, mEnableRotateValue);
        });
    }

    public void initUpgradeFW() {
        Button btnUpgradeFw = mView.findViewById(R.id.idBtnUpgradeFw);
        // Forwards the current mapped printer name to the host; no other work is done here.
        btnUpgradeFw.setOnClickListener(v -> {
            mListener.onUpgradeFwClicked(mPrinterName);
        });
    }

    private void initPaperType(int value) {
        RadioGroup rdoGrpPaperType;

        rdoGrpPaperType = mView.findViewById(R.id.idRadioGrpPaperType);
        // Kept as a field so that hideOrShowLabelView can toggle the whole group.
        mRdoGrpPaperType = rdoGrpPaperType;
        mPaperTypeValue = value;
        setPaperTypeRadioChecked(value);
        rdoGrpPaperType.setOnCheckedChangeListener((radioGroup, id) -> {
            RadioButton radioButton = mView.findViewById(id);
            radioButton.setChecked(true);
            // Only the black mark button yields 1; any other checked id in the group yields 0.
            if (id == R.id.idRadioBtnPaperTypeBlack) {
                mPaperTypeValue = 1;
            } else {
                mPaperTypeValue = 0;
            }
            MtLog.d("save configure: %s PaperType: %d", mPrinterName, mPaperTypeValue);

            MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_BLACK_DETECTION, mPaperTypeValue);
            mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_BLACK_DETECTION, mPaperTypeValue);
        });
    }

    private void initCutPaperMode(int value) {
        RadioGroup radioGroup;
        RadioButton radioButton;


        // Cached before the radio is checked, so a listener that fires later overwrites it with
        // the mapped 0 or 1.
        mCutPaperMode = value;
        radioGroup = mView.findViewById(R.id.idRadioGrpCutPaper);

        //value: 0, set the first radioButton is marked checked
        //value: 1, set the second radioButton is marked checked
        radioButton = (mCutPaperMode == 0) ? mView.findViewById(R.id.idRadioBtnCutPaperDefault) : mView.findViewById(R.id.idRadioBtnCutPaperPos);
        radioButton.setChecked(true);

        // Set after the initial check, so loading the stored mode neither saves it nor reports it.
        radioGroup.setOnCheckedChangeListener(
                (radioGroup1, id) -> {
                    RadioButton radioButton1 = mView.findViewById(id);
                    radioButton1.setChecked(true);
                    // Only the position button yields mode 1; any other id in the group yields 0.
                    if (id == R.id.idRadioBtnCutPaperPos) {
                        mCutPaperMode = 1;
                    } else {
                        mCutPaperMode = 0;
                    }
                    MtLog.d("save configure: %s CutPaperMode: %d", mPrinterName, mCutPaperMode);

                    MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_MODE, mCutPaperMode);
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_MODE, mCutPaperMode);
                }
        );
    }


    public void initCutPaperPercent(int value) {
        mEditTextCutPaperPercent = mView.findViewById(R.id.idEditNumberCutPaperPercent);
        mCutPaperPercent = value;
        mEditTextCutPaperPercent.setText(String.valueOf(value));
        mEditTextCutPaperPercent.setInputType(InputType.TYPE_NULL);
        ImageButton buttonAdd = mView.findViewById(R.id.idButtonAddPercent);
        // Plus clamps to 70: from 69 the step gives 71, so the value becomes 70. Once at 70, a
        // press returns without saving or reporting.
        buttonAdd.setOnClickListener((View v) -> {
                    // UI max CUT_PAPER_MAX
                    if ((mCutPaperPercent + CUT_PAPER_STEP) > CUT_PAPER_MAX) {
                        if (mCutPaperPercent == CUT_PAPER_MAX) {
                            return;
                        }
                        mCutPaperPercent = CUT_PAPER_MAX;
                    } else {
                        mCutPaperPercent += CUT_PAPER_STEP;
                    }
                    mEditTextCutPaperPercent.setText(String.valueOf(mCutPaperPercent));
                    MtLog.d("save configure: %s CutPaperPercent: %d", mPrinterName, mCutPaperPercent);

                    MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT, mCutPaperPercent);
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT, mCutPaperPercent);
                }
        );

        ImageButton buttonMinus = mView.findViewById(R.id.idButtonMinusPercent);
        // Minus clamps to 1: from 2 the step gives 0, so the value becomes 1. At 1 it stays 1, but
        // it is still saved and reported.
        buttonMinus.setOnClickListener((View v) -> {
                    // UI Min CUT_PAPER_MIN
                    if ((mCutPaperPercent - CUT_PAPER_STEP) < CUT_PAPER_MIN) {
                        mCutPaperPercent = CUT_PAPER_MIN;
                    } else {
                        mCutPaperPercent -= CUT_PAPER_STEP;
                    }
                    mEditTextCutPaperPercent.setText(String.valueOf(mCutPaperPercent));
                    MtLog.d("save configure: %s Offset: %d", mPrinterName, mCutPaperPercent);

                    MtPreferencesUtil.saveConfiguration(getContext(), mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT, mCutPaperPercent);
                    mListener.onPrinterConfigChanged(mPrinterName, MtPreferencesUtil.KEY_PRINT_CUT_PAPER_PERCENT, mCutPaperPercent);
                }
        );
    }

    /**
     * Any value other than 1 checks the normal button. Once initPaperType has installed its
     * listener, a change of check here also saves and reports the type.
     */
    private void setPaperTypeRadioChecked(int value) {
        if (value == 1) { //black mark
            RadioButton radioBtnPaperTypeBlack = mView.findViewById(R.id.idRadioBtnPaperTypeBlack);
            radioBtnPaperTypeBlack.setChecked(true);
        } else {
            RadioButton radioBtnPaperTypeNormal = mView.findViewById(R.id.idRadioBtnPaperTypeNormal);
            radioBtnPaperTypeNormal.setChecked(true);
        }
    }

    private boolean isLabelPrinter() {
        // A case-sensitive substring test on the mapped name; a null name counts as not label. The
        // result decides which controls are visible and which values refreshView loads.
        return mPrinterName != null && mPrinterName.contains("label");
    }

    /**
     * Label printers show the offset, roll-back, take-up, paper type, rotation, warning and
     * firmware upgrade views and hide the cut-paper controls; other printers get the reverse.
     * INVISIBLE keeps hidden views in the layout, so the positions of the visible ones do not
     * shift between printer kinds.
     */
    private void hideOrShowLabelView() {
        TextView idTextViewUpgradeFw = mView.findViewById(R.id.idTextViewUpgradeFw);
        Button idBtnUpgradeFw = mView.findViewById(R.id.idBtnUpgradeFw);
        TextView rollBackOffset = mView.findViewById(R.id.idTextViewRollBackOffset);
        if (isLabelPrinter()) {
            //label: show
            rollBackOffset.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idBtnMinusRollBackOffset).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idBtnAddRollBackOffset).setVisibility(View.VISIBLE);

            mView.findViewById(R.id.idTextViewEnabelRollBack).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idTextViewEnableTakeUp).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idTextViewPaperType).setVisibility(View.VISIBLE);

            mView.findViewById(R.id.idTextViewWarn).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.rotateTextView).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.rotateSwitch).setVisibility(View.VISIBLE);

            mView.findViewById(R.id.idLabelCutPaperSwitch).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idRadioGrpCutPaper).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idTextCutPaperPercent).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idButtonAddPercent).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idButtonMinusPercent).setVisibility(View.INVISIBLE);
            // This field is assigned in initCutPaperPercent, so this method needs initView to have
            // run.
            mEditTextCutPaperPercent.setVisibility(View.INVISIBLE);

            mEditTextRollbackOffset.setVisibility(View.VISIBLE);
            mRollBackSwitch.setVisibility(View.VISIBLE);
            mSwitchTakeUpDetection.setVisibility(View.VISIBLE);
            mRdoGrpPaperType.setVisibility(View.VISIBLE);
            idTextViewUpgradeFw.setVisibility(View.VISIBLE);
            idBtnUpgradeFw.setVisibility(View.VISIBLE);

        } else {
            //hide all label related views
            rollBackOffset.setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idBtnMinusRollBackOffset).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idBtnAddRollBackOffset).setVisibility(View.INVISIBLE);

            mView.findViewById(R.id.idTextViewEnabelRollBack).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idTextViewEnableTakeUp).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idTextViewPaperType).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.idTextViewWarn).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.rotateTextView).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.rotateSwitch).setVisibility(View.INVISIBLE);

            mView.findViewById(R.id.idLabelCutPaperSwitch).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idRadioGrpCutPaper).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idTextCutPaperPercent).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idButtonAddPercent).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.idButtonMinusPercent).setVisibility(View.VISIBLE);
            mEditTextCutPaperPercent.setVisibility(View.VISIBLE);

            mEditTextRollbackOffset.setVisibility(View.INVISIBLE);
            mRollBackSwitch.setVisibility(View.INVISIBLE);
            mSwitchTakeUpDetection.setVisibility(View.INVISIBLE);
            mRdoGrpPaperType.setVisibility(View.INVISIBLE);
            idTextViewUpgradeFw.setVisibility(View.INVISIBLE);
            idBtnUpgradeFw.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the specific printer related configure and update UI
     */
    public synchronized void setCurrentPrinter(String printerName) {
        Context context;


        // A null name is ignored, and the previous printer stays selected.
        if (printerName == null) {
            return;
        } else {
            // The automatic 2-inch description is stored as the label 2-inch one, so both share
            // the same preference namespace and the same name test in isLabelPrinter.
            if (printerName.equals(MtPrinterList.MT_PRINTER_DESCRIPTION_AUTO_2INCH)) {
                mPrinterName = MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH;
            } else {
                mPrinterName = printerName;
            }
        }
        // need context, if not, the view has not been created yet
        context = getContext();
        // Without a context only the name is stored; initView reads the settings for that name
        // once the view is created.
        if (context != null) {
            refreshView(context, mPrinterName);
        }
    }

    /**
     * Needs the view to be created, because refreshPrinterList uses mView, and needs a non-empty
     * list, because get(0) throws on an empty one. The nested call to setCurrentPrinter re-enters
     * the same monitor.
     */
    public synchronized void setPrinterList(List<String> configList) {
        refreshPrinterList(configList);
        MtLog.d("UI::PrintConfig set current Printer:%s", configList.toString());
        // The first entry matches the button checked by default. The group listener is attached
        // only after that check, so this direct call is what loads the first printer's settings.
        setCurrentPrinter(configList.get(0));
    }

    private void refreshPrinterList(List<String> listPrinter) {
        RadioGroup mRadioGroupPrinterList = mView.findViewById(R.id.idRadioGroupPrinterList);

        // Removes the buttons and the listener of any previous list before adding the new ones.
        mRadioGroupPrinterList.setOnCheckedChangeListener(null);
        // The old listener was removed first, so clearing and re-checking buttons triggers no
        // printer switch.
        mRadioGroupPrinterList.removeAllViews();
        mRadioGroupPrinterList.setOrientation(RadioGroup.HORIZONTAL);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        // One params object is shared by every button; the margin is in pixels.
        params.rightMargin = 50;

        // the first radio button is marked as checked by default
        for (int i = 0; i < listPrinter.size(); i++) {
            RadioButton radioButton = new RadioButton(mView.getContext());
            setRadioBtnAttribute(radioButton, listPrinter.get(i));
            mRadioGroupPrinterList.addView(radioButton, params);
            // Checked before the listener below is attached, so a rebuild sends no
            // onSwitchPrinter.
            if (i == 0) {
                radioButton.setChecked(true);
            }
        }

        // A user choice remaps the name, reloads the widgets for it, and then notifies the host
        // with the unmapped button text.
        mRadioGroupPrinterList.setOnCheckedChangeListener((radioGroup, id) -> {
            // The buttons get no id here; the lookup uses the id that the group reports for the
            // checked child.
            RadioButton radioButton = mView.findViewById(id);

            String currentPrinter = radioButton.getText().toString();
            if (currentPrinter.equals(MtPrinterList.MT_PRINTER_DESCRIPTION_AUTO_2INCH)) {
                mPrinterName = MtPrinterList.MT_PRINTER_DESCRIPTION_LABEL_2INCH;
            } else {
                mPrinterName = currentPrinter;
            }
            /* set configure for specific printer
             * */
            refreshView(getContext(), mPrinterName);

            // Notify related Printer had been changed
            mListener.onSwitchPrinter(currentPrinter);
        });
    }

    /**
     * setTextSize with a single float sets the size in scaled pixels (sp).
     */
    private void setRadioBtnAttribute(RadioButton radioButton, String printerName) {
        radioButton.setText(printerName);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setTextSize(24f);
    }

}
