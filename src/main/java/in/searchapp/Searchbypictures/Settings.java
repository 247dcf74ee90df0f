package in.searchapp.Searchbypictures;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: Google safe search (google_safe) and the slideshow interval (CHANGE_SEC).
 */
public class Settings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
