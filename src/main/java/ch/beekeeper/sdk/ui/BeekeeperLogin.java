/*
 * Shows the login screen in one of two modes, chosen by BeekeeperConfigUI.isLoginWithSSO(): an
 * embedded WebView that loads the community site, or a mail and password form. In web mode, every
 * page start checks the WebView cookie store for a "login" cookie. Once one is found, the WebView
 * is hidden and the cookie value is passed to Beekeeper.setLoginCookie. In form mode, the entered
 * credentials go to Beekeeper.setLogin. Success clears the host fragment's stack and shows home;
 * failure shows the failure overlay with the error text, except that a form login failing with
 * status 402 calls showHomeConfirm instead.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.model.User;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;
import ch.ubique.libs.net.exception.StatusCodeException;

@SuppressLint("ValidFragment")
public class BeekeeperLogin extends RefreshableFragment {

    /**
     * Root of the inflated layout. Callbacks reach it as BeekeeperLogin.this.view because the
     * WebViewClient callbacks have their own parameter named view, which is the WebView.
     */
    View view;
    BeekeeperFragment beekeeperFragment;
    /**
     * Only the two-argument constructor sets failed and message. They are read only in form mode,
     * to show the failure overlay as soon as the view is created.
     */
    private boolean failed = false;
    /**
     * Set false on every page start and true on every page finish; the delayed overlay hide in
     * onPageFinished reads it.
     */
    private boolean pageFinished = false;
    private String message = "";

    @SuppressWarnings("unused")
    public BeekeeperLogin() {
    }

    public BeekeeperLogin(BeekeeperFragment beekeeperFragment) {
        this.beekeeperFragment = beekeeperFragment;
    }

    /**
     * Opens the form with an error already on screen: onCreateView sees failed and fills
     * login_failed_text with this message.
     */
    public BeekeeperLogin(BeekeeperFragment beekeeperFragment, String message) {
        this.beekeeperFragment = beekeeperFragment;
        this.failed = true;
        this.message = message;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (BeekeeperConfigUI.isLoginWithSSO()) {

            view = inflater.inflate(R.layout.beekeeper_login_sso, container, false);
            WebView web = (WebView) view.findViewById(R.id.webViewSSO);
            web.requestFocus(View.FOCUS_DOWN);
            web.getSettings().setJavaScriptEnabled(true);
            web.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    // Resetting here cancels the effect of any hide still pending from an earlier
                    // page, so the overlay stays up while this page loads.
                    pageFinished = false;
                    BeekeeperLogin.this.view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

                    // The check runs at the start of every navigation, so the first navigation
                    // after the site has set the login cookie picks it up.
                    String cookie = getLoginCookie();
                    if (!TextUtils.isEmpty(cookie)) {

                        // This view is the WebView parameter, not the fragment layout, so only the
                        // browser is hidden; the loading overlay stays visible while the cookie is
                        // sent to setLoginCookie.
                        view.setVisibility(View.GONE);

                        Beekeeper.setLoginCookie(getActivity(), cookie, new AsyncLoader.ResultCallback<User, GsonLoader<User>>() {

                            @Override
                            public void onResult(User data, GsonLoader<User> loader) {

                                beekeeperFragment.clearStack();
                                beekeeperFragment.showHome();
                                CookieManager.getInstance().removeAllCookie();
                            }

                        }, new AsyncLoader.ErrorCallback() {

                            @Override
                            public void onError(Exception exception) {

                                // On failure the WebView stays hidden and the overlay shows the
                                // error text in its place.
                                BeekeeperLogin.this.view.findViewById(R.id.login_failed_overlay).setVisibility(View.VISIBLE);
                                ((TextView) BeekeeperLogin.this.view.findViewById(R.id.login_failed_text)).setText(ErrorUtil.getErrorMessage(exception));
                                Log.d("SSO Error", ErrorUtil.getErrorMessage(exception));
                            }
                        });
                    }
                }

                @Override
                public void onPageFinished (WebView view, String url) {

                    // Example: a redirect finishes, then the next page starts 50 ms later and sets
                    // the flag back to false, so the run at 200 ms leaves the overlay visible. The
                    // Handler binds to the calling thread, which is the UI thread for
                    // WebViewClient callbacks.
                    pageFinished = true;
                    // hide the overlay only if no new page has started in the meantime
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (pageFinished) {
                                BeekeeperLogin.this.view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
                            }
                        }
                    }, 200);

                }

            });


            // Shown before the first load so the loading state appears before onPageStarted first
            // fires.
            view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
            // getLoginCookie queries the cookie store with this same https URL, so the lookup
            // matches the site loaded here.
            web.loadUrl("https://" + BeekeeperConfigUI.getCommunityUrl());
        }
        else {

            view = inflater.inflate(R.layout.beekeeper_login, container, false);
            EditText mail = (EditText) view.findViewById(R.id.beekeeper_login_mail);
            // Prefills the field with the mail stored by Beekeeper.getLoginMail.
            mail.setText(Beekeeper.getLoginMail(getActivity()));

            if (failed) {

                view.findViewById(R.id.login_failed_overlay).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.login_failed_text)).setText(message);
            }

            // This button dismisses the failure overlay and returns the user to the mail field
            // with the keyboard shown.
            Button button = (Button) view.findViewById(R.id.login_failed_btn);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    BeekeeperLogin.this.view.findViewById(R.id.login_failed_overlay).setVisibility(View.GONE);
                    EditText mail = (EditText) BeekeeperLogin.this.view.findViewById(R.id.beekeeper_login_mail);
                    mail.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mail, 0);
                }
            });

            view.findViewById(R.id.beekeeper_login_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // onError hides the overlay again; onResult leaves it visible and calls
                    // showHome.
                    BeekeeperLogin.this.view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

                    // Both values are read at click time and passed unchanged; this method does no
                    // trimming or empty check.
                    String mail = ((EditText)BeekeeperLogin.this.view.findViewById(R.id.beekeeper_login_mail)).getText().toString();
                    String password = ((EditText)BeekeeperLogin.this.view.findViewById(R.id.beekeeper_login_password)).getText().toString();

                    Beekeeper.setLogin(getActivity(), mail, password, new AsyncLoader.ResultCallback<User, GsonLoader<User>>() {

                        @Override
                        public void onResult(User data, GsonLoader<User> loader) {

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Here view is the fragment field, so its window token is used to
                            // close the keyboard.
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            beekeeperFragment.clearStack();
                            beekeeperFragment.showHome();
                        }

                    }, new AsyncLoader.ErrorCallback() {

                        @Override
                        public void onError(Exception exception) {

                            BeekeeperLogin.this.view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
                            // A 402 status does not show the failure overlay: the loading overlay
                            // is hidden and the host's showHomeConfirm is called. Any other error,
                            // including one without a status code, shows the error text.
                            if (StatusCodeException.getStatusCode(exception) == 402) {

                                beekeeperFragment.showHomeConfirm();
                            }
                            else {

                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                BeekeeperLogin.this.view.findViewById(R.id.login_failed_overlay).setVisibility(View.VISIBLE);
                                ((TextView) BeekeeperLogin.this.view.findViewById(R.id.login_failed_text)).setText(ErrorUtil.getErrorMessage(exception));
                            }
                        }
                    });
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every resume, so the title is set again whenever this screen comes back into
        // view.
        setTitle();

        // Only form mode focuses the mail field. SHOW_FORCED opens the keyboard even though the
        // user did not tap the field.
        if (!BeekeeperConfigUI.isLoginWithSSO()) {

            View mail = view.findViewById(R.id.beekeeper_login_mail);
            mail.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mail, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    protected void setTitle() {

        beekeeperFragment.setTitle(getString(R.string.login));
    }

    /**
     * Reads the cookie string for the community URL, splits it on ';' and returns the text after
     * the first '=' in any part whose trimmed text starts with "login=". Example: "a=1;
     * login=xy=z" splits into "a=1" and " login=xy=z", and the result is "xy=z". It returns null
     * when there are no cookies or no match, and if several parts match, the last one wins. A
     * match also removes all cookies.
     */
    private String getLoginCookie() {

        String cookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie("https://" + BeekeeperConfigUI.getCommunityUrl());

        if (cookies != null) {

            for (String part : cookies.split("[;]")) {

                if (part.trim().startsWith("login=")) {

                    // The limit of 2 keeps any '=' inside the value, and taking index 1 makes the
                    // leading space on the untrimmed part irrelevant.
                    cookieValue = part.split("[=]", 2)[1];
                    cookieManager.removeAllCookie();
                }
            }
        }

        return cookieValue;
    }
}
