/*
 * Holds save flags and an image directory under the app's external DCIM folder; the path is built
 * at class load, so CargoApp.instance must already be set.
 */
package com.obsarel.ppycrm.ocr;

import android.os.Environment;

import com.obsarel.ppycrm.CargoApp;

public class ConstantConfig {
	public static final boolean isSaveArea = true;
	public static final boolean isSaveThume = true;
	public static final String saveImgPath = CargoApp.instance.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath()+"/alpha/VinCode/";
}
