/*
 * Shows the server's terms and conditions page in a WebView with JavaScript on, under a "Terms &
 * Conditions" heading. onResume loads the page and shows a blocking progress dialog that the
 * WebViewClient closes in onPageFinished, and onPause closes it if the load is still running. The
 * back key steps through the WebView's history first and is only passed on when there is no page
 * to go back to.
 */
package au.com.solretro.dlreader.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpClient;

public class LoginTermsConditionFragment extends LoginBaseFragment {

	private static final String TAG = "LoginTermsConditionFragment";

	// UI references
	private WebView mTermsConditionWebView;
	/**
	 * Replaced with a new dialog on each resume; onPause cancels whichever one is current.
	 */
	private ProgressDialog pDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_terms_conditions_fragment, container, false);
		TextView txtHeading = (TextView) view.findViewById(R.id.title);
		txtHeading.setText("Terms & Conditions");
		mTermsConditionWebView = (WebView) view.findViewById(R.id.terms_condition_webview);
		mTermsConditionWebView.getSettings().setJavaScriptEnabled(true);

        mTermsConditionWebView.setFocusableInTouchMode(true);
        mTermsConditionWebView.requestFocus();
        mTermsConditionWebView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean isKeyHandled = false;
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mTermsConditionWebView.canGoBack()) {
                        mTermsConditionWebView.goBack();
                        isKeyHandled = true;
                    }
                }
                // With no WebView history the key stays unhandled, so normal back handling takes
                // over.
                return isKeyHandled;
            }
        });
		return view;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
        public void onResume() {
        super.onResume();
        // The page is reloaded on every resume. The dialog cannot be dismissed by the user and
        // closes when onPageFinished fires or the screen pauses.
        mTermsConditionWebView.loadUrl(ReaderHttpClient.BASE_URL + "support/termshtml");

        // show a progress dialog until the page has finished loading
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        pDialog.show();
        // A new client is set on every resume.
        mTermsConditionWebView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    pDialog.cancel();
                }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        pDialog.cancel();
    }
}
