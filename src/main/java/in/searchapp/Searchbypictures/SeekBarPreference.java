/*
 * Lets the user pick 1 to 60 seconds on a seek bar in a dialog and stores the number as an int
 * under CHANGE_SEC in the default shared preferences. The bar's progress is zero-based, so
 * getValue subtracts MIN_SEC when loading and onDialogClosed adds it back when saving. The value
 * is saved only on a positive close. For example, a stored 3 loads as progress 2 and then shows
 * and saves as 3.
 */
package in.searchapp.Searchbypictures;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener{
	private static final String OPT_SEEKBAR_KEY = "CHANGE_SEC";
	private TextView text;
	private SeekBar bar;
	private static final int MIN_SEC = 1;
	private static final int OPT_SEEKBAR_DEF = 3;
	private static final int LAYOUT_PADDING = 10;
	/**
	 * Stays false while onCreateDialogView sets the initial progress, so that setProgress call
	 * does not write the label early.
	 */
	private boolean blnInit = false;
	/**
	 * Static, and each constructor reassigns it, so all instances use the most recently fetched
	 * preferences.
	 */
	private static SharedPreferences sp;
	private Context mContext;
	
	public SeekBarPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (text!= null && bar != null && blnInit){
			String tmp = mContext.getString(R.string.seekbar_summary);
			// Pads with a space and keeps the last two characters, so 5 shows as " 5" and 42 as
			// "42" in place of "###".
			String sec = " " + String.valueOf(bar.getProgress()+ MIN_SEC);
			text.setText(tmp.replace("###", sec.substring(sec.length()-2, sec.length())));
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	protected View onCreateDialogView(){
		LinearLayout layout = new LinearLayout(mContext);
		layout.setPadding(LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		text = new TextView(mContext);
		layout.addView(text, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		bar = new SeekBar(mContext);
		bar.setOnSeekBarChangeListener(this);
		// Progress 0 to 59 stands for 1 to 60 seconds.
		bar.setMax(60 - MIN_SEC);
		bar.setProgress(getValue());
		layout.addView(bar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		String tmp = mContext.getString(R.string.seekbar_summary);
		String sec = " " + String.valueOf(bar.getProgress() + MIN_SEC);
		text.setText(tmp.replace("###", sec.substring(sec.length()-2, sec.length())));
		
		blnInit = true;
		
		return layout;
	}
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		if (positiveResult){
			// bar is set by then, because the dialog view is created before the dialog can close.
			setValue(bar.getProgress() + MIN_SEC);
		}
	}
	
	private void setValue(int value){
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(OPT_SEEKBAR_KEY, value);
		ed.commit();
	}
	
	private int getValue(){
		// With nothing stored, the default 3 becomes progress 2.
		return sp.getInt(OPT_SEEKBAR_KEY, OPT_SEEKBAR_DEF) - MIN_SEC;
	}
}
