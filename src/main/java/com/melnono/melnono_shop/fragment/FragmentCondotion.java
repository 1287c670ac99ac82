/*
 * Collects three search filters (exam class, study place and study date) and opens
 * CourseListActivity with them. Exam class and place come back from ExamClassActivity and
 * StudyPlaceActivity through onActivityResult, which branches on the result code, not the request
 * code. The date comes from a picker dialog with its day column hidden, so only year and month are
 * shown. The screen button reads the three TextViews as they stand and finishes the host activity.
 */
package com.melnono.melnono_shop.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnono.melnono_shop.CourseListActivity;
import com.melnono.melnono_shop.ExamClassActivity;
import com.melnono.melnono_shop.R;
import com.melnono.melnono_shop.StudyPlaceActivity;
import com.melnono.melnono_shop.ui.SetTitleDatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentCondotion extends Fragment implements View.OnClickListener {

	private RelativeLayout rl_exam_class;
	private RelativeLayout rl_study_palce;
	private RelativeLayout rl_study_date;
	private TextView tv_exam_class;
	private TextView tv_study_palce;
	private TextView tv_study_date;
	private Button btn_screen;
	private Calendar c=null;
	private DatePickerDialog dialog = null;
	private String study_palce;
	private String study_date;
	private String exam_class;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_condition, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		setlistener();
	}
	private void init() {
		rl_exam_class=(RelativeLayout) getView().findViewById(R.id.rl_exam_class);
		rl_study_palce=(RelativeLayout) getView().findViewById(R.id.rl_study_palce);
		rl_study_date=(RelativeLayout) getView().findViewById(R.id.rl_study_date);
		tv_exam_class=(TextView) getView().findViewById(R.id.tv_exam_class);
		tv_study_palce=(TextView) getView().findViewById(R.id.tv_study_palce);
		tv_study_date=(TextView) getView().findViewById(R.id.tv_study_date);
		btn_screen=(Button) getView().findViewById(R.id.btn_screen);
	}
	/**给各控件添加监听事件*/
	private void setlistener(){
		rl_exam_class.setOnClickListener(this);
		rl_study_palce.setOnClickListener(this);
		rl_study_date.setOnClickListener(this);
		btn_screen.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// onActivityResult looks at resultCode only, so ExamClassActivity must return result code
		// 2 and StudyPlaceActivity result code 1.
		case R.id.rl_exam_class:
			Intent intent2=new Intent(getActivity(), ExamClassActivity.class);
			startActivityForResult(intent2, 2);
			getActivity().overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.rl_study_palce:
			Intent intent=new Intent(getActivity(), StudyPlaceActivity.class);
			startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.rl_study_date:
			// The current time serves both as the dialog's starting date and as its minimum date.
			c = Calendar.getInstance();
			dialog = new SetTitleDatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker dp, int year,
								int month, int dayOfMonth) {
							// DatePicker months are 0-based, so month 0 is shown as "1月".
							tv_study_date.setText(new StringBuilder().append(year).append("年").append(month+1)
									.append("月"));
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
							.get(Calendar.DAY_OF_MONTH));
			// The second (negative) button sets the date filter back to "不限".
			dialog.setButton2("不限",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							tv_study_date.setText("不限");
						}
					});
			DatePicker dp = dialog.getDatePicker();
			/* 隐藏日 */
			ViewGroup ll = (ViewGroup) ((ViewGroup) dp.getChildAt(0))
					.getChildAt(0);
			View daySpinner = ll.getChildAt(2);
			daySpinner.setVisibility(View.GONE);

			/* 设置日期的最大值为明年的12月31日，须晚于下面设置的最小值（今天） */
			/* 先将字符串格式化为一个时间 */
			String sDt = "12/31/" + (c.get(Calendar.YEAR) + 1) + " 00:00:00";
			/* 定义格式化对象 */
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			// If parsing fails, the picker keeps no maximum.
			try {
			/* 通过格式化字符串来构造一个Date */
			long maxDate = sdf.parse(sDt).getTime();
			/* 设置最大日期 */
			dp.setMaxDate(maxDate);
			} catch (ParseException e) {
			e.printStackTrace();
			}
			/* 日期的最小日期为当前日期 */
			dp.setMinDate(c.getTimeInMillis());
			dialog.show();
			break;
		case R.id.btn_screen:
			// Sends whatever the three labels show, including "不限" or their initial text; "bb" is
			// empty here, unlike the class list path.
			study_palce=tv_study_palce.getText().toString().trim();
			study_date=tv_study_date.getText().toString().trim();
			exam_class=tv_exam_class.getText().toString().trim();
			Intent intent3=new Intent(getActivity(),CourseListActivity.class);
			intent3.putExtra("exam_class", exam_class);
			intent3.putExtra("study_palce", study_palce);
			intent3.putExtra("study_date", study_date);
			intent3.putExtra("bb","");
			startActivity(intent3);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A null data Intent resets the matching filter to "不限".
		if (resultCode == 1) {
			if (data!=null) {
				tv_study_palce.setText(data.getExtras().getString("studyPlace"));
			}else{
				tv_study_palce.setText("不限");
			}
		}else if(resultCode==2){
			if (data!=null) {
				tv_exam_class.setText(data.getExtras().getString("examClass"));
			}else{
				tv_exam_class.setText("不限");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
