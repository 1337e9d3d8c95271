/*
 * Registers itself as the SDK's listener right after init and asks for a survey; it calls
 * showSurvey only when surveyTriedToLoad reports "loaded", and the other callbacks just print what
 * they get.
 */
package com.example.surveyapp;

import android.app.Activity;
import android.os.Bundle;

import com.obrirex.markelyticssdkjar.ObrirexSDK;

/** An app's Activity that uses the SDK: loads a survey and shows its button once the survey has loaded. */
public class ExampleActivity extends Activity implements ObrirexSDK.SurveyListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObrirexSDK.init("example-dev", "example-app", this);
		// Registered before tryLoadSurvey, so the load's report has a listener to reach.
		ObrirexSDK.instance.registerListener(this);
		ObrirexSDK.tryLoadSurvey();
	}

	public void surveyTriedToLoad(String result) {
		System.out.println("surveyTriedToLoad: " + result);
		// Any other result, such as an error text, "audience" or "wrong_id" in the tests, leaves
		// the survey button unshown; a null result would throw here.
		if (result.equals("loaded")) {
			ObrirexSDK.showSurvey();
		}
	}

	public void onCompatibilityReceived(String result) {
		System.out.println("onCompatibilityReceived: " + result);
	}

	public void onQuestionReceived(String question) {
		System.out.println("onQuestionReceived: " + question);
	}

	public void onNoInternetConnection(String func) {
		System.out.println("onNoInternetConnection: " + func);
	}

	public void onSurveyClosed(String result) {
		System.out.println("onSurveyClosed: " + result);
	}
}
