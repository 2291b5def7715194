package org.pelveno.totemopenhealth;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR code scanner that RegisterActivity starts through IntentIntegrator; the scanned text
 * comes back to RegisterActivity.onActivityResult.
 */
public class ScannerActivity extends CaptureActivity {
}
