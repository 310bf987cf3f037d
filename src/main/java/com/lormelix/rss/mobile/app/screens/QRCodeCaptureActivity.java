/*
 * Reuses the scanner library's CaptureActivity unchanged as the scan screen QrAuth launches.
 */
package com.lormelix.rss.mobile.app.screens;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRCodeCaptureActivity extends CaptureActivity {

}
