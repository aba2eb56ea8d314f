/*
 * Runs a single sign-on login in a WebView and, once a finished page carries a ticket, passes it
 * to the services login before moving to the subscriptions screen. The constructor picks the login
 * URL, falling back to a built-in one when the remote one is empty, and creates the SSOWebClient.
 * onViewCreated binds the views, and init clears cookies before loading that URL. After each
 * finished page the client reads a non-empty ticket query parameter; if one is found and no user
 * is logged in, it registers an authentication listener and calls login. The reported status
 * decides between opening subscriptions and popping back. Main-frame load errors log out, clear
 * the view and show an error dialog.
 */
package com.brinotor.android.nms.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.R;

import java.util.Locale;

public class SSOLoginFragment extends Fragment implements View.OnClickListener {
    public static final String kTag = SSOLoginFragment.class.getSimpleName();

    private WebView mLoginWebView;
    private SSOWebClient mSSOWebClient;

    /**
     * mCurrentUrl is the page first loaded. mServiceTicket and mServiceUrl are filled by
     * getServiceTicket and are both null unless a non-empty ticket was found.
     */
    private String mCurrentUrl;
    private String mServiceTicket;
    private String mServiceUrl;

    /**
     * Kept so that repeated main-frame errors never stack a second dialog while one is showing.
     */
    private AlertDialog mErrorDialog;
    /**
     * Set by a main-frame load error and reset in init; while true, onPageFinished keeps the web
     * view hidden.
     */
    private boolean isError;

    /**
     * The login URL is read once, when the fragment is constructed, before it is attached to any
     * activity.
     */
    public SSOLoginFragment() {
        createUrl();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sso_login, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoginWebView = view.findViewById(R.id.login_webview);
        mBackButton = view.findViewById(R.id.sso_back_button);

        // init uses both views found above, so it must run after they are bound.
        init();
    }

    /**
     * Resets the per-view login state, then loads the login page with no cookies from earlier
     * sessions.
     */
    private void init() {

        // Initial web view settings
        showWebView(false);
        isError = false;
        mServiceTicket = null;
        mServiceUrl = null;
        mBackButton.setOnClickListener(this);
        mLoginWebView.getSettings().setJavaScriptEnabled(true);
        // Page events go to the single client created in createUrl, which writes this fragment's
        // fields.
        mLoginWebView.setWebViewClient(mSSOWebClient);

        clearWebView();
        Log.d(kTag, "mLoginWebView.loadUrl: " + mCurrentUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Loads only once asynchronous cookie removal has completed.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    mLoginWebView.loadUrl(mCurrentUrl);
                }
            });
        } else {
            // Before Lollipop, clearWebView has already removed the cookies through the older
            // call, so the page loads at once.
            mLoginWebView.loadUrl(mCurrentUrl);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sso_back_button) {
            back();
        }
    }

    /**
     * Pops the top back-stack entry, normally this fragment; it does nothing once the fragment has
     * been detached.
     */
    private void back() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Inner class with a private constructor, so only this fragment creates it; it reads and
     * writes the enclosing fragment's fields.
     */
    public class SSOWebClient extends WebViewClient {

        private SSOWebClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(kTag, "-------------------- START URL --------------------");
            // The query is removed before logging, so parameters such as the ticket are not
            // written to the log.
            Log.d(kTag, "url: " + Uri.parse(url).buildUpon().clearQuery().build());
            Log.d(kTag, "--------------------- END URL ---------------------");
            // The web view stays hidden while a page loads; onPageFinished decides whether to show
            // it.
            showWebView(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Set to the full URL first; getServiceTicket then replaces it with scheme, authority
            // and path, or with null.
            mServiceUrl = url;

            if (getServiceTicket(mServiceUrl) && !BrinotorMobileServices.isBrinotorUserLoggedIn()) {
                showWebView(false);
                // The listener is registered before login is called. Any status other than the
                // success literal compared below, including null, counts as failure.
                BrinotorMobileServices.setOnAuthentication(new BrinotorMobileServices.OnAuthenticationListener() {
                    @Override
                    public void onStatusChanged(String status) {
                        if(status != null && status.equalsIgnoreCase("Succeded")){
                            // Opening subscriptions is delayed 1000 ms on the main looper after
                            // success is reported.
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            goToSubscriptions();
                                        }
                                    }, 1000);
                        } else {
                            // getString throws if the fragment is no longer attached; that failure
                            // is ignored, so back still runs.
                            try {
                                Toast.makeText(getContext(), getString(R.string.sso_login_failed), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {}
                            back();
                        }
                    }
                });

                boolean auth = BrinotorMobileServices.login(mServiceUrl, mServiceTicket);

                // A false return from login is treated as an immediate failure: the web view is
                // cleared, a toast is shown and the fragment pops back.
                if (!auth) {
                    clearWebView();
                    try {
                        Toast.makeText(getContext(), getString(R.string.sso_login_failed), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {}
                    back();
                }

                Log.d(kTag, auth ? "\nSSOAuthController.login return TRUE" : "\nSSOAuthController.login return FALSE");
            } else {
                // Show the web view only if no user is logged in and no error occurred
                if(!BrinotorMobileServices.isBrinotorUserLoggedIn())
                    showWebView(!isError);
                else
                    showWebView(false);
                Log.d(kTag, "\nno service ticket or service url available");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failed subresources such as images or scripts are ignored; only a failed main page
            // counts as a login error.
            if (!request.isForMainFrame()) {
                return;
            }
            Log.d(kTag, "onReceivedError -> request: " + request);
            isError = true;

            // A failed page load ends any logged-in session before the error dialog is shown.
            if (BrinotorMobileServices.isBrinotorUserLoggedIn())
                BrinotorMobileServices.logout();

            clearWebView();
            if (mErrorDialog == null || !mErrorDialog.isShowing()) {
                showloginErrorDialog();
            }
        }
    }

    /**
     * Clears the web view history, cache and cookies so that
     * the web view could be reused for other requests.
     */
    private void clearWebView() {
        Log.d(kTag, "Clearing WebView ...");
        CookieManager cookieManager = CookieManager.getInstance();
        mLoginWebView.clearHistory();
        mLoginWebView.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d(kTag, "Cookie removed: " + value);
                }
            });
        } else {
            // Before Lollipop the older call is used, which takes no callback.
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Visibility changes are posted to the main looper, so callers on any thread, such as the auth
     * listener, can use this. The change takes effect later, in posting order.
     */
    private void showWebView(final boolean isVisible) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoginWebView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showloginErrorDialog() {
        showWebView(false);
        // Without a live activity no dialog can be built, so the fragment just pops back.
        if (getActivity() == null || getActivity().isFinishing()) {
            back();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.sso_login_failed));
        // OK both dismisses the dialog and pops this fragment.
        alertDialogBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                back();
            }
        });

        // Create the AlertDialog object and show it
        mErrorDialog = alertDialogBuilder.create();
        mErrorDialog.show();
    }

    private boolean getServiceTicket(final String url) {
        Log.d(kTag, Uri.parse(url).buildUpon().clearQuery().build().toString());
        Uri uri = Uri.parse(url);
        String authority = uri.getAuthority();
        mServiceUrl = uri.getScheme() + "://" + authority + uri.getPath();

        try {
            // Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs, for
            // example about:blank; that case is treated as no ticket.
            mServiceTicket = uri.getQueryParameter("ticket");
        } catch (Exception e) {
            Log.e(kTag, "Exception getting query params from uri:" + uri.toString());
            mServiceTicket = null;
        }

        Log.d(kTag, "-------------- DATA FROM URL--------------");
        boolean result;
        if (mServiceTicket != null && !mServiceTicket.isEmpty()) {
            Log.d(kTag, "serviceTicket: <present>" + "\n" + "serviceUrl: " + mServiceUrl);
            result = true;
        } else {
            mServiceTicket = null;
            mServiceUrl = null;
            Log.d(kTag,"No SERVICE TICKET in URL");
            result = false;
        }
        Log.d(kTag, "--------------      END     --------------");

        return result;
    }

    /**
     * private functions
     */
    private void createUrl() {
        mSSOWebClient = new SSOWebClient();

        // Get remote SSO URL
        mCurrentUrl = BrinotorMobileServices.getLoginUrl();

        if (mCurrentUrl.isEmpty())
            mCurrentUrl = "https://sso.example/sso/embed" +
                    "?mobile=true" +
                    "&showPassword=false" +
                    "&showTermsOfUse=true" +
                    "&showPrivacyPolicy=true" +
                    "&termsOfUseUrl=https%3A%2F%2Fwww.maps-vendor.example%2Flegal%2Fterms-of-use" +
                    "&privacyStatementUrl=https%3A%2F%2Fwww.maps-vendor.example%2Flegal%2Fprivacy-policy" +
                    "&productSupportUrl=https%3A%2F%2Fwww.maps-vendor.example%2Fsupport" +
                    "&cssUrl=https%3A%2F%2Faccess.maps-vendor.example%2Fcss%2Fsso-mobile.css" +
                    "&clientId=YOUR_CLIENT_ID" +
                    "&locale=en" +
                    "&createAccountShown=false" +
                    "&openCreateAccount=false";

    }

    private String retrieveCssUrl() {
        return "https://access.maps-vendor.example/css/sso-mobile.css";
    }

    /**
     * Uppercases the default locale's language with that locale and maps it to a constant. For
     * example de becomes DE, which gives eGerman, while any language not listed, such as pt, falls
     * back to eEnglish.
     */
    public static Language getLanguage() {
        Locale current = Locale.getDefault();
        String _lang = current.getLanguage();
        _lang = _lang.toUpperCase(current);
        Language lang;

        if (_lang.equals("IT"))
            lang = Language.eItalian;
        else if (_lang.equals("FR"))
            lang = Language.eFrench;
        else if (_lang.equals("DE"))
            lang = Language.eGerman;
        else if (_lang.equals("ES"))
            lang = Language.eSpanish;
        else
            lang = Language.eEnglish;

        return lang;
    }

    /**
     * Each constant carries its lowercase language code, returned by getLocale.
     */
    public enum Language {
        eEnglish("en"), eFrench("fr"), eItalian("it"), eSpanish("es"), eGerman("de");

        private final String locale;

        Language(String loc) {
            locale = loc;
        }

        public String getLocale() {
            return locale;
        }
    }

    private AppCompatImageButton mBackButton;

    /**
     * Pops the current entry, then replaces the activity's content with a new
     * SubscriptionsFragment added to the back stack under its tag. commitAllowingStateLoss lets
     * this run even after the activity has saved its state.
     */
    private void goToSubscriptions() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            SubscriptionsFragment fragment = new SubscriptionsFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null) {
                activity.getSupportFragmentManager().popBackStack();
                transaction.replace(android.R.id.content, fragment, SubscriptionsFragment.kTag)
                        .addToBackStack(SubscriptionsFragment.kTag)
                        .commitAllowingStateLoss();
            }
        }
    }
}
