package com.renrotec.sirius;

import com.renrotec.platform.SiriusActivity;

/**
 * Inherits all behaviour from SiriusActivity, the project's UnityPlayerNativeActivity, unchanged.
 */
public class UnityPlayerActivity extends SiriusActivity {

}
