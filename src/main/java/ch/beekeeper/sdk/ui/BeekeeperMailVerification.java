/*
 * Shows the step that asks for a verification code sent to the login mail. Confirm sends the typed
 * code through Beekeeper.confirmCode; on success it clears the stored mail-verification flag and
 * shows home. The new-code button calls Beekeeper.getConfirmationCode, and logout calls
 * Beekeeper.logout and then the host's showLogin. Each request shows the loading overlay, both of
 * its callbacks hide it again, and any error appears as a long toast.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.Beekeeper;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.utils.ErrorUtil;
import ch.ubique.libs.net.AsyncLoader;
import ch.ubique.libs.net.GsonLoader;
import ch.ubique.libs.net.PingRequest;

@SuppressLint("ValidFragment")
public class BeekeeperMailVerification extends RefreshableFragment {

    View view;
    BeekeeperFragment beekeeperFragment;

    @SuppressWarnings("unused")
    public BeekeeperMailVerification() {
    }

    public BeekeeperMailVerification(BeekeeperFragment beekeeperFragment) {
        this.beekeeperFragment = beekeeperFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the root element's layout_* attributes from the XML are not applied.
        view = inflater.inflate(R.layout.beekeeper_mail_verification, null);

        TextView mailText = (TextView) view.findViewById(R.id.verification_code_text);
        // The stored login mail is filled into the insert_verification_code format string, so the
        // prompt names the address the code went to.
        mailText.setText(getString(R.string.insert_verification_code, Beekeeper.getLoginMail(getActivity())));

        Button confirm = (Button) view.findViewById(R.id.verification_code_btn);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Captured as final so both callbacks hide the same overlay view.
                final View loadingOverlay = BeekeeperMailVerification.this.view.findViewById(R.id.loading_overlay);
                loadingOverlay.setVisibility(View.VISIBLE);

                // The code is read at click time and passed unchanged as the last argument of
                // confirmCode, after the two callbacks.
                final String code = ((EditText) BeekeeperMailVerification.this.view.findViewById(R.id.verification_code)).getText().toString();
                Beekeeper.confirmCode(new AsyncLoader.ResultCallback<Void, GsonLoader<Void>>() {

                    @Override
                    public void onResult(Void data, GsonLoader<Void> loader) {

                        loadingOverlay.setVisibility(View.GONE);
                        // The flag is cleared through the activity before showHome is called.
                        Beekeeper.setMailVerificationNeeded(getActivity(), false);
                        beekeeperFragment.showHome();
                    }

                }, new AsyncLoader.ErrorCallback() {

                    @Override
                    public void onError(Exception exception) {

                        loadingOverlay.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(exception), Toast.LENGTH_LONG).show();
                    }

                }, code);
            }
        });

        View newCode = view.findViewById(R.id.verification_newcode_btn);
        newCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                BeekeeperMailVerification.this.view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
                Beekeeper.getConfirmationCode(new AsyncLoader.ResultCallback<Void, PingRequest>() {

                    @Override
                    public void onResult(Void data, PingRequest loader) {

                        BeekeeperMailVerification.this.view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
                        // The success path only hides the overlay and shows a toast; the user
                        // still has to type the new code and press confirm.
                        Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_LONG).show();
                    }
                }, new AsyncLoader.ErrorCallback() {

                    @Override
                    public void onError(Exception exception) {

                        BeekeeperMailVerification.this.view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
                        Toast.makeText(getActivity(), ErrorUtil.getErrorMessage(exception), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        Button logout = (Button) view.findViewById(R.id.verification_logout_btn);
        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Beekeeper.logout();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed with the layout's window token before the host switches
                // to the login screen.
                imm.hideSoftInputFromWindow(BeekeeperMailVerification.this.view.getWindowToken(), 0);
                // Passing null gives the host no error message to show.
                beekeeperFragment.showLogin(null);
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        setTitle();
        final View code = view.findViewById(R.id.verification_code);
        // Focus and the keyboard request are posted to the code field's queue and run 100 ms later
        // rather than directly in onResume. SHOW_IMPLICIT is a softer request than the SHOW_FORCED
        // used on the login form.
        code.postDelayed(new Runnable() {

            @Override
            public void run() {

                code.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(code, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    @Override
    protected void setTitle() {

        // This screen's title is the community name, whereas the login screen uses the login
        // string.
        beekeeperFragment.setTitle(BeekeeperConfigUI.getCommunityName());
    }
}
