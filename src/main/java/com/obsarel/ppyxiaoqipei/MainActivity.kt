/*
 * Declares an Android activity that inherits all its behaviour from FlutterActivity, adding no
 * overrides.
 */
package com.obsarel.ppyxiaoqipei

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
