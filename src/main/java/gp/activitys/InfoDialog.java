/*
 * Shows a title-less dialog with its title and body text taken from the launching intent's "title"
 * and "info" extras, and closes on either button. Only OK sets a result: code 0 with an intent
 * whose action is "ok". The caller tells OK apart from Cancel or Back by that action.
 */
package gp.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

public class InfoDialog extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must run before setContentView, since Android rejects window features requested
			// after content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.infodialog);
			TextView title = (TextView)findViewById(R.id.text_title);
			TextView info = (TextView)findViewById(R.id.text_info);
			title.setText(getIntent().getCharSequenceExtra("title"));
			info.setText(getIntent().getCharSequenceExtra("info"));
			findViewById(R.id.btn_ok).setOnClickListener(mClickListener);
			findViewById(R.id.btn_cancel).setOnClickListener(mClickListener);
		}
		private OnClickListener mClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.btn_ok) setResult(0, new Intent().setAction("ok"));
				else if(v.getId()==R.id.btn_cancel);
				InfoDialog.this.finish();
			}
		};
}
