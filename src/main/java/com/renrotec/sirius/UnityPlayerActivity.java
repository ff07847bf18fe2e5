package com.renrotec.sirius;

/**
 * Inherits all behaviour from UnityPlayerNativeActivity unchanged.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
