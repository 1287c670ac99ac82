package com.melnono.melnono_shop.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * 标题显示所选年月的日期选择对话框
 */
public class SetTitleDatePickerDialog extends DatePickerDialog {

	/**
	 * The Holo dialog theme gives the spinner picker: year, month and day spinners in one
	 * LinearLayout, the first child of the picker's first child, in the locale's order.
	 */
	public SetTitleDatePickerDialog(Context context,
			OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, android.R.style.Theme_Holo_Light_Dialog, callBack, year,
				monthOfYear, dayOfMonth);
		setTitle(year + "年" + (monthOfYear + 1) + "月");
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		setTitle(year + "年" + (month + 1) + "月");
	}
}
