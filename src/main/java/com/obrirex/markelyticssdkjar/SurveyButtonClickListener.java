/*
 * Reveals the preloaded survey form when the floating button is tapped.
 */
package com.obrirex.markelyticssdkjar;

import android.view.View;

class SurveyButtonClickListener implements View.OnClickListener {
    public void onClick(View v) {
    	ObrirexSDK.showSurveyForm();
    }
}
