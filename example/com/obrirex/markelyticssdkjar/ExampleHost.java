/*
 * Drives ExampleActivity through a whole survey under Robolectric. It starts the local backend and
 * points the SDK's domain at it, then builds the activity and signals by hand that the survey page
 * finished. It waits for the hit and the button image, then taps the button. Finally it feeds in
 * the page's URL messages and prints every request the backend received.
 */
package com.obrirex.markelyticssdkjar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.surveyapp.ExampleActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import surveybackend.SurveyBackendStub;

/**
 * The host's part for the example, under Robolectric (no test; it asserts nothing): runs ExampleActivity
 * against the backend's stand-in and plays the survey page and the user.
 * Run: mvn -B -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	@Test
	public void run() throws Exception {
		SurveyBackendStub backend = new SurveyBackendStub();
		// Set before setup runs onCreate, because init sends its hit to this domain.
		ObrirexSDK.domain = backend.url();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		WebView webView = ObrirexSDK.webView;
		WebViewClient page = shadowOf(webView).getWebViewClient();
		// WebViews load nothing under Robolectric, so the page end is signalled by hand; the tests
		// show this reports "loaded", which makes the activity call showSurvey.
		page.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		// Waits up to about 10 s for both requests (hit and button image) and for the image to be
		// on the button; each pass idles the main looper so posted UI work runs.
		for (int i = 0; i < 100 && (backend.requests.size() < 2 || ObrirexSDK.surveyButton.getDrawable() == null); i++) {
			Thread.sleep(100);
			idle(Duration.ZERO);
		}
		System.out.println("user taps the survey button");
		ObrirexSDK.surveyButton.performClick();
		idle(Duration.ZERO);
		// Messages the survey page would send, in order: store the respondent id, give a question,
		// close with success.
		for (String url : new String[] {"setrespondentid:respondent-1", "surveyQuestionsText:Do you like the app?",
				"hidewebview:success:developer"}) {
			System.out.println("survey page: " + url);
			page.shouldOverrideUrlLoading(webView, url);
			// A second of looper time lets the delayed work that follows closing run before the
			// next message.
			idle(Duration.ofSeconds(1));
		}
		for (String request : backend.requests) {
			System.out.println("backend received: " + request);
		}
		backend.stop();
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
