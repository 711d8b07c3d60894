package com.syvovia.creader;

import android.app.Activity;

// The PDF reader (its views come with the reader work).
public class Reader extends Activity {
}
