/*
 * Collects a code in a title-less input screen and returns it, upper-cased, as the action of the
 * result intent. The result code is ViewTool.RESULT_ADD when the screen is launched with action
 * "add" and ViewTool.RESULT_OK otherwise. The OK button returns whatever is typed. Alongside, a
 * handler polls the field, first after one second and then every half second, and returns on its
 * own once it holds six characters that KUtils.isNum accepts.
 */
package gp.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import util.KUtils;

import views.ViewTool;

public class InputDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editinput);
		input = (EditText)findViewById(R.id.edit_input);
		View v = findViewById(R.id.btn_ok);
		v.setOnClickListener(mClickListener);
		inputType = ViewTool.RESULT_OK;
		if("add".equals(getIntent().getAction())){
			inputType = ViewTool.RESULT_ADD;
		}
		// Posting the delayed start from a posted runnable lets onCreate finish first; the first
		// check then runs about one second later.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				mHandler.postDelayed(runer, 1000);
			}
		});
	}
	@Override
	protected void onDestroy() {
		// The check re-posts itself until the input passes, so it ends with the dialog.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	Runnable runer = new Runnable(){
		@Override
		public void run() {
			valiInput();
		}
	};
	Handler mHandler = new Handler();
	EditText input;
	int inputType;
	void valiInput(){
		String code = input.getText().toString();
		// Example: "12345" fails the length test and schedules another check in 500 ms; "123456"
		// is returned at once and ends the polling.
		if(code!=null && code.length()==6 && KUtils.isNum(code)){
			setResult(inputType, new Intent().setAction(code.toUpperCase()));
			finish();
		}else  mHandler.postDelayed(runer, 500);
	}
	private OnClickListener mClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) { 
			setResult(inputType, new Intent().setAction(input.getText().toString().toUpperCase()));
			finish();
		}
	};
	/**
	 * A touch event that no view consumes closes the screen without setting a result.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//返回值, 当每一个控件都不能处理该事件时，用来判断返回false 还是true
		    boolean istouch = super.dispatchTouchEvent(ev);
		    //如果不是触摸事件的时候，就表示没有任何控件处理该事件，就直接关闭当前页面
		    if (!istouch) {
		    	finish();
		    }
		    return istouch;
	}
}
