/*
 * Shows a menu screen with three buttons and forwards each click to the hosting activity, which
 * must implement OnMenuChangedListener or attaching throws. The listener is taken from the context
 * in onAttach and cleared in onDetach. Every click handler and setResultToResultView check it for
 * null, so events outside that window are dropped. The factory puts two strings in the argument
 * bundle, and onCreate reads them back into fields.
 */
package com.mt.retail.platform.printer.UI;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.platform.printer.R;

public class FragmentMainMenu extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnMenuChangedListener mListener;

	public FragmentMainMenu() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment FragmentMainMenu.
	 */
	public static FragmentMainMenu getInstance(String param1, String param2) {
		// Arguments go in a Bundle rather than constructor parameters, so they survive when the
		// framework recreates the fragment through the empty constructor.
		FragmentMainMenu fragment = new FragmentMainMenu();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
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
		View view = inflater.inflate(R.layout.fragment_menu_main, container, false);
		initView(view);
		return view;
	}

	/**
	 * Each button maps to one listener method: print test calls onTestMenuClicked, configuration
	 * calls onConfigurationMenuClicked, and log calls onLogMenuClicked.
	 */
	private void initView(View view){
		Button printTestBtn = view.findViewById(R.id.idMenuPrintTest);
		printTestBtn.setOnClickListener(view1 -> {
			if (mListener != null) {
				mListener.onTestMenuClicked();
			}
		});

		Button configBtn = view.findViewById(R.id.idMenuConfig);
		configBtn.setOnClickListener(view12 -> {
			if (mListener != null) {
				mListener.onConfigurationMenuClicked();
			}
		});
		Button logBtn = view.findViewById(R.id.idMenuLog);
		logBtn.setOnClickListener(view13 -> {
			if (mListener != null) {
				mListener.onLogMenuClicked();
			}
		});
	}

	/**
	 * Logs the given string and then calls onTestMenuClicked; the string itself is not passed on.
	 * With no listener attached, nothing is logged or called.
	 */
	public void setResultToResultView(String result){
		if (mListener != null) {
			MtLog.d("setResultToResultView: " + result);
			mListener.onTestMenuClicked();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any context that does not implement the interface throws at attach time rather than
		// failing later on a click.
		if (context instanceof OnMenuChangedListener) {
			mListener = (OnMenuChangedListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that click handlers stop calling into an activity the fragment no longer
		// belongs to.
		mListener = null;
	}

	public interface OnMenuChangedListener {
		void onTestMenuClicked();
		void onLogMenuClicked();
		void onConfigurationMenuClicked();
	}
}
