/*
 * Watches the survey page's WebView: load success or failure goes to the listener, and page
 * navigations act as colon-separated commands. These commands store the respondent id, log, close
 * the survey, confirm a cancel, or forward results and question text.
 */
package com.obrirex.markelyticssdkjar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class SurveyWebViewClient extends WebViewClient {
    /**
     * Set by a load error and never cleared. Each tryLoadSurvey creates a new client, so every
     * load starts with it false.
     */
    private boolean failed;
    /**
     * onPageFinished also fires after an error, and the flag keeps a failed load from being
     * reported as loaded.
     */
    public void onPageFinished(WebView view, String url) {
        if (failed) {
            return;
        }
        try {
        	ObrirexSDK.mListener.surveyTriedToLoad("loaded");
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
    }
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        failed = true;
        try {
        	ObrirexSDK.mListener.surveyTriedToLoad("Error " + errorCode + " : " + description);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        // hidewebview:success:researcher splits into three parts, and the last two are joined back
        // as success:researcher. Single-argument commands drop text after a second colon, so
        // log:a:b logs only a.
        String[] urlParts = url.split(":");
        if  (urlParts[0].equals("setrespondentid")) {
        	// Saved under the key init reads, so the id survives restarts; commit writes
        	// synchronously.
        	SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ObrirexSDK.myContext);
			SharedPreferences.Editor editor = sPrefs.edit();
			editor.putString("surveyUserId", urlParts[1]);
			editor.commit();
			ObrirexSDK.userId = urlParts[1];
        } else if (urlParts[0].equals("log")) {
        	Log.e("webview log", urlParts[1]);
        } else if (url.equals("hidewebview:terminated")) {
        	ObrirexSDK.removeWebView(urlParts[1]);
        } else if (url.equals("hidewebview:audience")) {
        	try {
        		ObrirexSDK.mListener.surveyTriedToLoad(urlParts[1]);
            } catch (NullPointerException e) {
            	e.printStackTrace();
            }
        } else if (url.equals("hidewebview:success:researcher")) {
        	ObrirexSDK.removeWebView(urlParts[1] + ":" + urlParts[2]);
        } else if (url.equals("hidewebview:success:developer")) {
        	ObrirexSDK.removeWebView(urlParts[1] + ":" + urlParts[2]);
        } else if (url.equals("hidewebview:canceled")) {
        	ObrirexSDK.removeWebView(urlParts[1]);
        } else if (url.equals("hidewebview:canceled_pressed")) {
        	// canceledOk runs only after the user confirms, and No leaves the survey open.
        	if (ObrirexSDK.doShowAlert) {
	        	new AlertDialog.Builder(ObrirexSDK.myContext).setMessage(ObrirexSDK.alertText)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		ObrirexSDK.webView.loadUrl("javascript:canceledOk()");
	            	}
	            })
	            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            	}
	            })
	            .setIcon(android.R.drawable.ic_dialog_alert).show();
        	} else {
        		ObrirexSDK.webView.loadUrl("javascript:canceledOk()");
        	}
        } else if (url.equals("hidewebview:wrong_id")) {
        	try {
        		ObrirexSDK.mListener.surveyTriedToLoad(urlParts[1]);
            } catch (NullPointerException e) {
            	e.printStackTrace();
            }
        } else if (url.contains("surveyQuestionsText")) {
        	try {
        		ObrirexSDK.mListener.onQuestionReceived(urlParts[1]);
            } catch (NullPointerException e) {
            	e.printStackTrace();
            }
        }
        // Consuming every navigation, known or not, keeps the WebView on the survey page.
        return true;
	}
}
