// Stand-in for Flutter's FlutterActivity: a plain Activity; the Dart UI it would host is not
// drawn here, and no screen that extends it registers a channel.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
