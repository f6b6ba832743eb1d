/*
 * Barcode capture screen that inherits all of CaptureActivity's behaviour unchanged.
 */
package com.ralsara.doctoreach.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CapturePortraitActivity extends CaptureActivity {
}
