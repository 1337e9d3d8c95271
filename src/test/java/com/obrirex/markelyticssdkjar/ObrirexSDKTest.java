/*
 * Robolectric tests for ObrirexSDK's static API, run against a local HTTP backend whose URL
 * replaces the SDK's domain. Every test starts from setUp: a new backend, alerts on, a plain
 * activity whose preferences hold a stored user id, init, and a listener that appends each
 * callback's name and argument to heard. Assertions compare heard with the expected callbacks in
 * order. Survey page messages are simulated by handing "hidewebview:..." style URLs to the
 * WebView's client, and the main looper is idled by hand so posted or delayed UI work runs.
 */
package com.obrirex.markelyticssdkjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import surveybackend.SurveyBackendStub;

@RunWith(RobolectricTestRunner.class)
public class ObrirexSDKTest {
	/** Remembers the last WebView that loaded a URL: getCompatibility's WebView is attached to nothing. */
	@Implements(WebView.class)
	public static class RememberingWebViewShadow extends ShadowWebView {
		/**
		 * Static and shared across tests; only the compatibility test reads it, right after the
		 * call that sets it.
		 */
		static WebView last;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// realView is the WebView this shadow belongs to; recording it before the real loadUrl
			// lets the test reach the WebView getCompatibility creates.
			last = (WebView) realView;
			super.loadUrl(url);
		}
	}

	/**
	 * Callback log in order of arrival; each entry is the callback's name, a space, then its
	 * argument.
	 */
	private final List<String> heard = new ArrayList<>();
	private SurveyBackendStub backend;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		backend = new SurveyBackendStub();
		// Set before init so init's hit lands on this test's server.
		ObrirexSDK.domain = backend.url();
		// Switched on for every test, since cancelPressedWithoutAlertConfirmsAtOnce turns alerts
		// off.
		ObrirexSDK.showAlert(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Written before init so the first test can check that init reads it into userId.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("surveyUserId", "stored-id").commit();
		ObrirexSDK.init("dev1", "app1", activity);
		ObrirexSDK.instance.registerListener(new ObrirexSDK.SurveyListener() {
			public void surveyTriedToLoad(String result) { heard.add("surveyTriedToLoad " + result); }
			public void onCompatibilityReceived(String result) { heard.add("onCompatibilityReceived " + result); }
			public void onQuestionReceived(String question) { heard.add("onQuestionReceived " + question); }
			public void onNoInternetConnection(String func) { heard.add("onNoInternetConnection " + func); }
			public void onSurveyClosed(String result) { heard.add("onSurveyClosed " + result); }
		});
		// Runs the work init posted to the main looper, such as attaching the overlay.
		idle(Duration.ZERO);
		for (int i = 0; i < 100 && backend.requests.isEmpty(); i++) {
			Thread.sleep(100); // init's hit, before a later test's stand-in could take it
		}
	}

	@After
	public void tearDown() {
		// Frees the port; setUp opens a new server on a fresh port for each test.
		backend.stop();
	}

	private static void idle(Duration duration) {
		// Runs main-looper tasks due within the given time: ZERO runs only what is already due,
		// while a second also runs delayed work such as slide-outs and removals.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private static boolean page(String url) {
		// Acts as if the page navigated to url; tryLoadSurvey must have run so webView is set, and
		// the result says whether the client took the URL over.
		return shadowOf(ObrirexSDK.webView).getWebViewClient().shouldOverrideUrlLoading(ObrirexSDK.webView, url);
	}

	@Test
	public void initAddsOverlayReadsStoredIdAndSendsHit() throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is the content view's last child, so it is drawn above the app's views.
		assertSame(ObrirexSDK.viewGroup, content.getChildAt(content.getChildCount() - 1));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ObrirexSDK.viewGroup.getLayoutParams().width);
		assertEquals("stored-id", ObrirexSDK.userId);
		// The extra wait lets any unexpected second request show up in the exact list compared
		// next.
		Thread.sleep(200);
		// Developer and app ids go in the path, and country and device go in the query;
		// getDeviceName's text goes in unescaped beyond its own %20.
		assertEquals(Arrays.asList("/misc/hit/dev1/mobile/app1?mobile_sdk=1.1.7_android&country=US&device="
				+ ObrirexSDK.getDeviceName()), backend.requests);

		ObrirexSDK.viewGroup = null; // an app's first init, made from a background thread
		// init from a background thread must still attach the overlay, which happens only once the
		// main looper is idled.
		Thread thread = new Thread(() -> ObrirexSDK.init("dev1", "app1", activity));
		thread.start();
		thread.join();
		idle(Duration.ZERO);
		assertSame(ObrirexSDK.viewGroup, content.getChildAt(content.getChildCount() - 1));
		// The second init sends a hit of its own, hence two requests.
		for (int i = 0; i < 100 && backend.requests.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, backend.requests.size());
	}

	@Test
	public void tryLoadSurveyLoadsHiddenWebViewAndReportsPageFinished() {
		ObrirexSDK.tryLoadSurvey();
		WebView webView = ObrirexSDK.webView;
		assertSame(ObrirexSDK.viewGroup, webView.getParent());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The survey URL is the domain, then the developer id in the path, then the app id as
		// distribution.
		assertEquals(backend.url() + "/surveys_mobile/cont/dev1?distribution=app1", shadowOf(webView).getLastLoadedUrl());
		// Signalled by hand because Robolectric loads nothing; the SDK answers with
		// surveyTriedToLoad "loaded".
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		assertEquals(Arrays.asList("surveyTriedToLoad loaded"), heard);
	}

	@Test
	public void surveyLoadErrorAudienceAndWrongIdReachSurveyTriedToLoad() {
		ObrirexSDK.tryLoadSurvey();
		WebViewClient client = shadowOf(ObrirexSDK.webView).getWebViewClient();
		// Load errors arrive as "Error", the code, " : ", then the description; -2 and "host
		// lookup" give "Error -2 : host lookup".
		client.onReceivedError(ObrirexSDK.webView, -2, "host lookup", "http://x");
		// hidewebview texts that are not closing results go to surveyTriedToLoad as they are.
		page("hidewebview:audience");
		page("hidewebview:wrong_id");
		assertEquals(Arrays.asList("surveyTriedToLoad Error -2 : host lookup", "surveyTriedToLoad audience",
				"surveyTriedToLoad wrong_id"), heard);
	}

	@Test
	public void showSurveyAddsSquareButtonWithDownloadedImage() throws Exception {
		ObrirexSDK.showSurvey();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ObrirexSDK.surveyButton.getLayoutParams();
		assertSame(ObrirexSDK.viewGroup, ObrirexSDK.surveyButton.getParent());
		// The side scales 60 to the overlay's width against 320 and is truncated to int; a
		// 640-wide overlay gives 60 * 2 = 120.
		int side = (int) (60 * (ObrirexSDK.viewGroup.getWidth() / 320f));
		// Rules out a zero-wide layout, where a size of 0 would pass the checks below trivially.
		assertTrue(side > 0);
		assertEquals(side, params.width);
		assertEquals(side, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_VERTICAL]);
		// Each pass both sleeps and idles: the download takes real time, and the image appears
		// only once the main looper runs.
		for (int i = 0; i < 100 && ObrirexSDK.surveyButton.getDrawable() == null; i++) {
			Thread.sleep(100);
			idle(Duration.ZERO);
		}
		BitmapDrawable image = (BitmapDrawable) ObrirexSDK.surveyButton.getDrawable();
		assertEquals(96, image.getBitmap().getWidth());
		assertEquals(96, image.getBitmap().getHeight());
		assertTrue(backend.requests.contains(SurveyBackendStub.BUTTON_IMAGE_PATH));
	}

	@Test
	public void tapOnSurveyButtonHidesItAndShowsSurvey() {
		ObrirexSDK.tryLoadSurvey();
		ObrirexSDK.showSurvey();
		ObrirexSDK.surveyButton.performClick();
		// A tap swaps the button for the survey: the button hides and the WebView that
		// tryLoadSurvey left invisible becomes visible.
		assertEquals(View.INVISIBLE, ObrirexSDK.surveyButton.getVisibility());
		assertEquals(View.VISIBLE, ObrirexSDK.webView.getVisibility());
	}

	@Test
	public void pageMessagesStoreRespondentLogAndGiveQuestion() {
		ShadowLog.clear();
		ObrirexSDK.tryLoadSurvey();
		// true means the client handled the message itself instead of letting the WebView load it.
		assertTrue(page("setrespondentid:resp-42"));
		page("log:page says hi");
		page("surveyQuestionsText:How old are you?");
		assertEquals("resp-42", ObrirexSDK.userId);
		// Saved under the same key init reads, so the respondent id outlives the next init.
		assertEquals("resp-42", PreferenceManager.getDefaultSharedPreferences(activity).getString("surveyUserId", ""));
		// log messages go to the Android log under the tag "webview log".
		assertEquals("page says hi", ShadowLog.getLogsForTag("webview log").get(0).msg);
		assertEquals(Arrays.asList("onQuestionReceived How old are you?"), heard);
	}

	@Test
	public void eachClosingMessageRemovesWebViewAndReachesOnSurveyClosed() {
		// Each round loads a new WebView; one onSurveyClosed per round is expected, carrying the
		// text after "hidewebview:" unchanged.
		for (String result : new String[] {"terminated", "canceled", "success:researcher", "success:developer"}) {
			ObrirexSDK.tryLoadSurvey();
			ObrirexSDK.showSurveyForm();
			// Kept before closing, since the next round's tryLoadSurvey replaces
			// ObrirexSDK.webView.
			WebView webView = ObrirexSDK.webView;
			page("hidewebview:" + result);
			// The WebView is removed only after a delay, hence a second of looper time before the
			// check.
			idle(Duration.ofSeconds(1));
			assertNull(webView.getParent());
			assertEquals("onSurveyClosed " + result, heard.get(heard.size() - 1));
		}
		// Exactly four entries: closing reaches no other callback.
		assertEquals(4, heard.size());
	}

	@Test
	public void cancelPressedAsksFirstAndYesConfirms() {
		ObrirexSDK.setAlertText("Leave the survey?");
		// The empty text must not replace the earlier one: the dialog below still shows "Leave the
		// survey?".
		ObrirexSDK.setAlertText("");
		ObrirexSDK.tryLoadSurvey();
		String surveyUrl = shadowOf(ObrirexSDK.webView).getLastLoadedUrl();
		// canceled_pressed asks first: the negative button leaves the page as it was, and the
		// positive one runs canceledOk() in the page.
		page("hidewebview:canceled_pressed");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the survey?", ((ShadowAlertDialog) shadowOf(dialog)).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(Duration.ZERO);
		// No new URL was loaded, so the survey page stays.
		assertEquals(surveyUrl, shadowOf(ObrirexSDK.webView).getLastLoadedUrl());
		page("hidewebview:canceled_pressed");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(Duration.ZERO);
		assertEquals("javascript:canceledOk()", shadowOf(ObrirexSDK.webView).getLastLoadedUrl());
	}

	@Test
	public void cancelPressedWithoutAlertConfirmsAtOnce() {
		// With alerts off, the same message goes straight to canceledOk() and no dialog is made.
		ObrirexSDK.showAlert(false);
		ObrirexSDK.tryLoadSurvey();
		page("hidewebview:canceled_pressed");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("javascript:canceledOk()", shadowOf(ObrirexSDK.webView).getLastLoadedUrl());
	}

	@Test
	public void removeSurveySlidesButtonOut() {
		ObrirexSDK.showSurvey();
		ObrirexSDK.removeSurvey();
		// The button leaves only after its slide-out, so it is still attached right after the call
		// and detached after a second.
		assertSame(ObrirexSDK.viewGroup, ObrirexSDK.surveyButton.getParent());
		idle(Duration.ofSeconds(1));
		assertNull(ObrirexSDK.surveyButton.getParent());
		ObrirexSDK.removeSurvey(); // once more: the button is already gone
		// Passes as long as the second call on a detached button throws nothing.
		idle(Duration.ofSeconds(1));
	}

	@Test
	@Config(shadows = RememberingWebViewShadow.class)
	public void getCompatibilityReportsEachAnswerAndLoadError() throws Exception {
		// The user JSON is URL-encoded into the user parameter, so {"age":30} becomes
		// %7B%22age%22%3A30%7D.
		ObrirexSDK.getCompatibility(new JSONObject().put("age", 30));
		WebView webView = RememberingWebViewShadow.last;
		assertEquals(backend.url() + "/misc/checkUserCompatibility?distribution_id=dev1&app_id=app1&user=%7B%22age%22%3A30%7D",
				shadowOf(webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Each answer after "hidewebview:" reaches onCompatibilityReceived as it is.
		for (String answer : new String[] {"yes", "no", "may_be"}) {
			client.shouldOverrideUrlLoading(webView, "hidewebview:" + answer);
		}
		// A load error in the compatibility check goes to surveyTriedToLoad, not to
		// onCompatibilityReceived.
		client.onReceivedError(webView, -6, "refused", "http://x");
		assertEquals(Arrays.asList("onCompatibilityReceived yes", "onCompatibilityReceived no",
				"onCompatibilityReceived may_be", "surveyTriedToLoad Error -6 : refused"), heard);
	}

	@Test
	public void getCompatibilityOfflineReportsNoInternet() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline; the call then reports no_internet and, going by the
		// single expected entry, nothing else.
		shadowOf(cm).setActiveNetworkInfo(null);
		ObrirexSDK.getCompatibility(new JSONObject());
		assertEquals(Arrays.asList("onNoInternetConnection no_internet"), heard);
	}

	@Test
	public void getCookieGivesTheSitesCookies() {
		CookieManager.getInstance().setCookie("http://survey.test", "sid=42");
		assertEquals("sid=42", ObrirexSDK.getCookie("http://survey.test"));
		// A site with no cookies gives null, not an empty string.
		assertNull(ObrirexSDK.getCookie("http://other.test"));
	}

	@Test
	public void isOnlineOnlyWithActiveAvailableConnectedNetwork() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default network counts as online.
		assertTrue(ObrirexSDK.isOnline(activity));
		// Connected but not available still counts as offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
		assertFalse(ObrirexSDK.isOnline(activity));
		// Available but disconnected counts as offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(ObrirexSDK.isOnline(activity));
		// No network at all counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(ObrirexSDK.isOnline(activity));
	}

	@Test
	public void getDeviceNameCoversItsThreeBranches() {
		// A model that starts with the manufacturer gives the model alone, each word capitalized.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("samsung galaxy s5");
		assertEquals("Samsung Galaxy S5", ObrirexSDK.getDeviceName());
		// The manufacturer goes fully upper case for htc, while lge below only gets its first
		// letter capitalized.
		ShadowBuild.setManufacturer("htc");
		ShadowBuild.setModel("One M8");
		assertEquals("HTC One M8", ObrirexSDK.getDeviceName());
		// Otherwise the result is the capitalized manufacturer, then %20, then the model
		// unchanged.
		ShadowBuild.setManufacturer("lge");
		ShadowBuild.setModel("Nexus 5");
		assertEquals("Lge%20Nexus 5", ObrirexSDK.getDeviceName());
	}
}
