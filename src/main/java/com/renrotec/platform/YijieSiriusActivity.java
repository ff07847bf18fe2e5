/*
 * SiriusActivity variant that starts YijieHelper once the base onCreate has set instance, and
 * passes restarts on to the shared helper.
 */
package com.renrotec.platform;

import android.os.Bundle;

public class YijieSiriusActivity extends SiriusActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YijieHelper.Start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		YijieHelper.sharedHelper.onRestart();
	}
}
