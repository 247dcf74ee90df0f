/*
 * Extends the search screen so that a share intent or a view intent prefills the URL field. Either
 * intent hides the local layout, shows the URL layout and sets URL mode.
 */
package in.searchapp.Searchbypictures;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class IntentSearchByPics extends ActivitySearchByPics{
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Intent.ACTION_SEND.equals(getIntent().getAction())){
			// A share without EXTRA_TEXT leaves the URL field empty.
			CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
			String value = text == null ? "" : text.toString();
			txtUrl.setText(value);
			lnrLocal.setVisibility(View.GONE);
			lnrUrl.setVisibility(View.VISIBLE);
			// URL mode is set only for these two actions, so any other launch keeps the parent's
			// mode.
			modeUrl = true;
		} else if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
			// A view intent carries its URL as data, which is copied as a string.
			String value = getIntent().getData().toString();
			txtUrl.setText(value);
			lnrLocal.setVisibility(View.GONE);
			lnrUrl.setVisibility(View.VISIBLE);
			modeUrl = true;
		}
	}

}
