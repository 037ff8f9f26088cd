package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher screen; the music notification's content intent opens it with an internal link.
 */
public class SplashscreenActivity extends Activity {
}
