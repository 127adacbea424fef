/*
 * Shows a two-button alert dialog. The setters only store the title, message and button labels,
 * and onCreate copies them into the views, so they must be set before the dialog is first shown.
 * Touching outside does not close it. Either button dismisses the dialog and then reports to
 * confirmListener, with 0 for the cancel button and 1 for OK.
 */
package com.jaltalio.hlddz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends AlertDialog implements View.OnClickListener {
	Context mContext;
	private String strTitle;
	private String strBtnCancel;
	private String strBtnOK;
	private String strMessage;
	private TextView TxtTitle;
	private TextView TxtContent;
	private Button BtnOK;
	private Button BtnCancel;
	public DialogInterface.OnClickListener confirmListener;

	public CustomDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCanceledOnTouchOutside(false);
		setContentView(R.layout.custom_dialog_layout);
		initView();
		initEvent();
	}

	private void initView() {
		TxtTitle = findViewById(R.id.custom_dialog_txt_title);
		TxtContent = findViewById(R.id.custom_dialog_txt_context);
		BtnOK = findViewById(R.id.custom_dialog_btn_yes);
		BtnCancel = findViewById(R.id.custom_dialog_btn_no);

		TxtContent.setText(strMessage);
		TxtTitle.setText(strTitle);
		BtnOK.setText(strBtnOK);
		BtnCancel.setText(strBtnCancel);
	}

	private void initEvent() {
		BtnOK.setOnClickListener(this);
		BtnCancel.setOnClickListener(this);
	}

	/**
	 * Only stores the text; it reaches the title view in initView, so calling this after the
	 * dialog is created does not change what is shown.
	 */
	public void setTitle(String title) {
		this.strTitle = title;
	}

	public void setBtnOK(String ok) {
		this.strBtnOK = ok;
	}

	public void setBtnCancel(String cancel) {
		this.strBtnCancel = cancel;
	}

	public void setMessage(String message) {
		this.strMessage = message;
	}

	/**
	 * confirmListener must be set before either button is pressed, since it is called after
	 * dismiss() with no null check.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.custom_dialog_btn_no:
			dismiss();
			confirmListener.onClick(this, 0);
			break;
		case R.id.custom_dialog_btn_yes:
			dismiss();
			confirmListener.onClick(this, 1);
			break;
		}
	}

	public void setConfirmListener(DialogInterface.OnClickListener listener) {
		confirmListener = listener;
	}
}
