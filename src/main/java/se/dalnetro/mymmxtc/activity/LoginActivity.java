/*
 * Shows the sign-in form and passes the entered domain, username and password to the core's
 * connection manager. initView fills the fields from saved preferences, hides the domain field
 * when the app has a fixed domain, and leaves the login button disabled until both agreement
 * checkboxes are ticked. setupErrorMessage shows text for the core's last login error code. While
 * the screen is in front, the connection manager is marked as being in login; onPause clears that
 * mark and saves the typed domain and username as "previous" values. login accepts a full
 * "sip:user@domain" username and splits it into username and domain.
 */
package se.dalnetro.mymmxtc.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Timer;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class LoginActivity extends BaseActivity {

    /**
     * Login error codes read from the core by setupErrorMessage; TEST_ERROR and any other value
     * leave the message text as it is.
     */
    public static final int CONNECTION_ERROR_NO_CONTACT_WITH_SERVER = 1;
    public static final int CONNECTION_ERROR_NETWORK_ERROR = 2;
    public static final int CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD = 3;
    public static final int TEST_ERROR = 100;

    Timer timer = null;
    protected boolean useLoginDialog = true;

    boolean testUsingMediaProxy = false;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The keyboard stays hidden until a field is focused, and the window pans rather than
        // resizes when it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        initView();
        setupErrorMessage();

        if (getCore().isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Reset login with previous creds setting
        Preferences.put("login_use_prev", false);
    }

    @Override
    public void onBackPressed() {

        // Back leaves the whole application instead of returning to an earlier screen.
        myMMXtcApplication.getInstance().exit();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Once the core has exited, this screen closes as soon as it returns to the front.
        if (Core.isExited() == true) {
            finish();
        } else {
            getCore().getConnectionManager().setIsLogin(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        getCore().getConnectionManager().setIsLogin(false);

        CoreService coreService = CoreService.getInstance();
        if (coreService != null) {
            coreService.setIconClickable(true);
        }

        // Saved only when the form is present; initView loads these values again when
        // login_use_prev is set.
        if (findViewById(R.id.edit_login_domain) != null) {
            TextView txtDomain = (TextView) findViewById(R.id.edit_login_domain);
            TextView txtUsername = (TextView) findViewById(R.id.edit_login_username);
            Preferences.put("prev_domain", txtDomain.getText().toString());
            Preferences.put("prev_username", txtUsername.getText().toString());
        }
    }

    public void initView() {

        setContentView(R.layout.login_activity);

        Button btnLogin = (Button) findViewById(R.id.btn_login_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The old error text is cleared before a new attempt; login's return value is
                // ignored here, so an empty field simply sends nothing.
                TextView txtMessage = (TextView) findViewById(R.id.label_login_message);
                txtMessage.setText("");

                TextView txtDomain = (TextView) findViewById(R.id.edit_login_domain);
                TextView txtUsername = (TextView) findViewById(R.id.edit_login_username);
                TextView txtPassword = (TextView) findViewById(R.id.edit_login_password);
                String domain = txtDomain.getText().toString();
                String username = txtUsername.getText().toString();
                String password = txtPassword.getText().toString();

                login(domain, username, password);
            }
        });

        // Starts disabled; updateLoginButton enables it only through the checkbox listeners set
        // below.
        btnLogin.setEnabled(false);

        View btnExit = findViewById(R.id.btn_login_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
                myMMXtcApplication.getInstance().exit();
            }
        });

        boolean showdomain = false;
        String domain = getString(R.string.config_domain);

        // An empty config_domain means the user must type a domain; otherwise the field and its
        // label are hidden and filled with that domain further down.
        if (domain.length() <= 0) {
            showdomain = true;
        }

        TextView domainField = (TextView) findViewById(R.id.edit_login_domain);
        domainField.setVisibility(showdomain ? View.VISIBLE : View.GONE);
        findViewById(R.id.label_login_domain).setVisibility(showdomain ? View.VISIBLE : View.GONE);

        // Prefill order matters, because later steps overwrite earlier ones: last valid login,
        // then previously typed values, then the fixed domain.
        if (Preferences.get("validLogin", false)) {
            TextView usernameField = (TextView) findViewById(R.id.edit_login_username);
            domainField.setText(Preferences.get("domain", ""));
            usernameField.setText(Preferences.get("username", ""));
        }

        if (Preferences.get("login_use_prev", false)) {
            // Fill in previously entered credentials
            TextView usernameField = (TextView) findViewById(R.id.edit_login_username);
            domainField.setText(Preferences.get("prev_domain", ""));
            usernameField.setText(Preferences.get("prev_username", ""));
        }

        if (showdomain == false) {

            domainField.setText(domain);
        }

        TextView register = (TextView) findViewById(R.id.label_login_register);
        if (register != null) {
            register.setText(Html.fromHtml(getString(R.string.label_login_register)));
            register.setMovementMethod(LinkMovementMethod.getInstance());
            register.setLinkTextColor(Color.BLUE);
        }

        TextView forgotPassword = (TextView) findViewById(R.id.label_login_forgot_password);
        if (forgotPassword != null) {
            forgotPassword.setText(Html.fromHtml(getString(R.string.label_login_forgot_password)));
            forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
            forgotPassword.setLinkTextColor(Color.BLUE);
        }

        TextView privacyPolicy = (TextView) findViewById(R.id.label_login_privacy_policy);
        if (privacyPolicy != null)
        {
            // Linkify adds clickable web links found in the text, in addition to any links in the
            // HTML.
            privacyPolicy.setText(Html.fromHtml(getString(R.string.label_login_privacy_policy_and_terms_of_use)));

            Linkify.addLinks(privacyPolicy, Linkify.WEB_URLS);
            privacyPolicy.setTextColor(Color.BLACK);
            privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView txtPwd = (TextView) findViewById(R.id.edit_login_password);
        // The password field is cleared every time the form is built, even when the other fields
        // are prefilled.
        txtPwd.setText("");

        final CheckBox privacyPolicyCheckbox = (CheckBox)findViewById(R.id.check_login_privacy_policy);
        final CheckBox termsOfUseCheckbox = (CheckBox)findViewById(R.id.check_login_terms_of_use);

        // Each listener passes its own new state together with the other box's current state, so
        // the button follows both boxes.
        if (privacyPolicyCheckbox != null && termsOfUseCheckbox != null) {
            privacyPolicyCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    updateLoginButton(termsOfUseCheckbox.isChecked(), isChecked);
                }
            });

            termsOfUseCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    updateLoginButton(isChecked, privacyPolicyCheckbox.isChecked());
                }
            });
        }
    }

    @SuppressLint("ParserError")
    public String getResourceString(int resource, Object... params) {

        return getString(resource, params);
    }

    private void updateLoginButton(boolean termsOfUse, boolean privacyPolicy) {

        Button loginButton = (Button) findViewById(R.id.btn_login_login);
        if (loginButton != null) {
            // Enabled only when both agreements are ticked; unticking either one disables the
            // button again.
            loginButton.setEnabled((termsOfUse == true && privacyPolicy == true));
        }
    }

    /**
     * Shows the message for the current login error.
     */
    public void setupErrorMessage() {

        // Posted to the handler, so the message is set on a later pass of the main loop rather
        // than during onCreate; the label is made visible even when the error code has no text.
        handler.post(new Runnable() {

            public void run() {

                TextView txtMessage = (TextView) findViewById(R.id.label_login_message);
                if (txtMessage == null)
                    return;

                txtMessage.setVisibility(View.VISIBLE);

                switch (getCore().getLoginError()) {
                    case CONNECTION_ERROR_NO_CONTACT_WITH_SERVER:
                        txtMessage.setText(getString(R.string.message_login_no_contact_with_server));
                        break;
                    case CONNECTION_ERROR_NETWORK_ERROR:
                        txtMessage.setText(getString(R.string.message_login_network_error));
                        break;
                    case CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD:
                        txtMessage.setText(getString(R.string.message_login_wrong_username_or_password));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns false without contacting the core when the domain, username or password is null or
     * empty after parsing, and true once login has been started.
     */
    public boolean login(String domain, String username, String password) {

        if (username != null && username.contains("sip:") && username.contains("@")) {

            int indexAt = username.indexOf("@");
            // If '@' is the last character there is no domain to take, so the domain from the form
            // is kept.
            if (indexAt + 1 < username.length()) {
                domain = username.substring(indexAt + 1);
            }

            int indexColon = username.indexOf(":");
            // We know indexAt != -1 from above
            username = username.substring(indexColon + 1, indexAt);
        }

        if (domain == null || domain.length() == 0) {

            return false;
        }

        if (username == null || username.length() == 0) {

            return false;
        }

        if (password == null || password.length() == 0) {

            return false;
        }

        Core core = getCore();
        // The domain and credentials are set on the core before the connection manager's login
        // runs.
        core.setDomain(domain);
        core.setUserInfo(username, password);
        core.getConnectionManager().login();

        return true;
    }
}
