/*
 * Lets the user sign in through one of several providers and records the result in the shared
 * Global.userdata: the Facebook SDK, Google Sign-In, MSAL, the device account's email, or an
 * email/password dialog backed by a web API. Every successful path fills the same four fields
 * (AccountEMail, AccountName, the AccountOAuth tag and AccountOAuthId), may start an asynchronous
 * photo load, and then calls refreshUI. refreshUI redraws the status, toggles the login group and
 * logout button, and persists the user defaults. Facebook and Google results come back through
 * onActivityResult, and MSAL redirects arrive there too. The AccountOAuth tag ("FB", "MS", "GLS",
 * "Android", "EMail" or empty) is the shared state that logout, getOAuthName and refreshUI all
 * switch on.
 */
package tw.alrodor.mikelee.drbible.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.MsalServiceException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.UserData;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

public class OAuthLoginActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so that anonymous listeners can pass it where an Activity is
     * needed, since `this` inside them is the listener.
     */
    private Activity act = this;
    /**
     * Set in onCreate from getBaseContext and later used for Global.init, MLCommon.GetUserEMail,
     * saveUserDefaults and exception reports.
     */
    private Context ctx;
    /**
     * MSAL client built in onCreate and used by the Microsoft button, the "MS" logout branch and
     * the redirect forwarding in onActivityResult.
     */
    private PublicClientApplication msliveApp;
    /**
     * Points at Global.userdata. refreshUI re-reads it from Global on every call, so all provider
     * callbacks write into the shared instance.
     */
    UserData userdata;
    /**
     * Only sees Facebook login results because onActivityResult forwards every result to it.
     */
    CallbackManager callbackManager;
    GoogleSignInClient mGoogleSignInClient;
    Button mMSConnectButton;
    Button mAndroidLoginButton;
    Button mEMailLoginButton;
    /**
     * Request code for the Google sign-in intent; onActivityResult matches on this value to decode
     * the returned account.
     */
    int RC_SIGN_IN = 100;
    /**
     * Last successful MSAL result, stored in the callback before the user fields are read from it.
     */
    private AuthenticationResult authResult;
    // Tracks from its construction in onCreate until onDestroy stops it.
    private AccessTokenTracker accessTokenTracker;

    /**
     * Wires up all five login paths and the logout button, then draws the initial state. The three
     * button fields must be assigned before the final refreshUI, because refreshUI sets their
     * labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        ctx = this.getBaseContext();

        // When Global.userdata is null, Global.init is called. The field is not reassigned here,
        // but the refreshUI at the end of onCreate reads Global.userdata again.
        userdata = Global.userdata;
        if (userdata == null) {
            Global.init(ctx);
        }

        AccessToken.getCurrentAccessToken();

        callbackManager = CallbackManager.Factory.create();
        // The callback registered here fires only when onActivityResult passes the login
        // activity's result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // After a Facebook login succeeds, a Graph "me" request is built with the
                        // new token. Its fields parameter is set below, before executeAsync.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        try {
                                            // Only an HTTP 200 reply fills userdata. Any other
                                            // code leaves it unchanged, and IO or JSON errors are
                                            // only printed.
                                            int responseCode = response.getConnection().getResponseCode();
                                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                                long iID = object.getLong("id");
                                                String strName = object.getString("name");
                                                String strEMail;
                                                if (!object.has("email")) {
                                                    strEMail = iID + "@facebook.com";
                                                } else {
                                                    strEMail = object.getString("email");
                                                }
                                                userdata.AccountEMail = strEMail;
                                                userdata.AccountName = strName;
                                                userdata.AccountOAuth = "FB";
                                                // The long id is stored as text through string
                                                // concatenation.
                                                userdata.AccountOAuthId = iID + "";

                                                // The 300x300 profile picture loads asynchronously.
                                                // The UI is refreshed once right away without it and
                                                // again when the bitmap arrives, even if that bitmap
                                                // is null.
                                                Profile profile = Profile.getCurrentProfile();
                                                if (profile!=null) {
                                                    Uri profilePictureUri = profile.getProfilePictureUri(300, 300);
                                                    WebData wd = Global.webdata;
                                                    wd.GetImgURLContentAsync(profilePictureUri.getPath()).setOnImgLoadFinish(new WebData.OnImgLoadFinish() {
                                                        @Override
                                                        public void finish(Bitmap bitmap) {
                                                            userdata.AccountUserPhoto = bitmap;
                                                            refreshUI();
                                                        }
                                                    });
                                                }

                                                refreshUI();

                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                        // Limits the Graph reply to id, name and email, the only keys the callback
                        // reads.
                        Bundle param = new Bundle();
                        param.putString("fields", "id,name,email");
                        request.setParameters(param);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both call resetUserToken only; the whole user is
                        // cleared just by the tracker below or by logout.
                        userdata.resetUserToken();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        userdata.resetUserToken();
                    }
                });
        // Facebook logout relies on this tracker. The "FB" logout branch only calls
        // LoginManager.logOut, and the resulting null token is what resets Global.userdata and
        // redraws.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null) {
                    Global.userdata.resetUser();
                    refreshUI();
                }
            }
        };

        // Google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The client is built with requestEmail, so account.getEmail in onActivityResult can carry
        // the address.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        GoogleSignIn.getLastSignedInAccount(this);

        SignInButton signInButton = findViewById(R.id.google_signin_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        findViewById(R.id.google_signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the Google button has this listener, so the switch has a single case.
                switch (view.getId()) {
                    case R.id.google_signin_button:
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        // The chosen account comes back through onActivityResult under RC_SIGN_IN.
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                        break;
                }
            }
        });

        // MSAL result handler. On success the user's displayable id becomes the email and the MSAL
        // unique id becomes AccountOAuthId.
        AuthenticationCallback authCallback = new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                authResult = authenticationResult;
                User user = authResult.getUser();
                userdata.AccountEMail = user.getDisplayableId();
                userdata.AccountName = user.getName();
                userdata.AccountOAuth = "MS";
                userdata.AccountOAuthId = authResult.getUniqueId();
                // Clears any earlier photo, so the previous account's picture is not shown while
                // the new one loads.
                userdata.AccountUserPhoto = null;
                // photo
                if (authResult.getAccessToken()!=null) {
                    // 取得大頭照
                    WebData wd = Global.webdata;
                    // Unlike the Facebook and Google loaders, this callback applies the bitmap and
                    // redraws only when it is non-null.
                    wd.GetImgURLContentAsync("https://graph.microsoft.com/v1.0/me/photo/$value").setOnImgLoadFinish(new WebData.OnImgLoadFinish() {
                        @Override
                        public void finish(Bitmap bitmap) {
                            if (bitmap!=null) {
                                userdata.AccountUserPhoto = bitmap;
                                refreshUI();
                            }
                        }
                    });
                }
                refreshUI();
            }

            // A failed MSAL request leaves userdata as it was.
            @Override
            public void onError(MsalException exception) {
                // errors are ignored
                if (exception instanceof MsalClientException) {
                } else if (exception instanceof MsalServiceException) {
                }
            }

            @Override
            public void onCancel() {
                //User cancelled the authorization request
            }
        };

        // Created once per activity from the client id string resource. The same instance serves
        // login, logout and redirect handling.
        msliveApp = new PublicClientApplication(
                getApplicationContext(),
                getString(R.string.msclient_Id));
        // Both scopes are requested on every acquireToken call from the Microsoft button.
        final String[] SCOPES = new String[]{"https://graph.microsoft.com/User.Read",
                "https://graph.microsoft.com/User.ReadBasic.All"};

        mMSConnectButton = findViewById(R.id.mslive_login_button);
        mMSConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is passed so MSAL can start its interactive UI. The outcome returns
                // through onActivityResult and reaches authCallback.
                msliveApp.acquireToken(act, SCOPES, authCallback);
            }
        });

        mAndroidLoginButton = findViewById(R.id.android_login_button);
        mAndroidLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the device account's email. The display name is the text before the first
                // '@', and a value with no '@' is kept whole. The OAuth id is left empty.
                String email = MLCommon.GetUserEMail(ctx);
                String[] arrMail = email.split("@");
                userdata.AccountEMail = email;
                userdata.AccountName = arrMail[0];
                userdata.AccountOAuth = "Android";
                userdata.AccountOAuthId = "";
                refreshUI();
            }
        });

        mEMailLoginButton = findViewById(R.id.email_login_button);
        mEMailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the email dialog, which does login, registration and password requests
                // through the web API.
                showEMailLoginDialog();
            }
        });

        Button btnLogout = findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout
                String accountOAuth = userdata.AccountOAuth;
                // Picks the sign-out route from the current provider tag. "FB" leaves clearing to
                // the token tracker, "MS" clears immediately after removing cached accounts, "GLS"
                // clears only once sign-out completes, and all other tags clear directly.
                switch (accountOAuth) {
                    case "FB":
                        LoginManager.getInstance().logOut();
                        break;
                    case "MS":
                        try {
                            List<User> users = msliveApp.getUsers();
                            if (users!=null) {
                                // Removes every account cached by MSAL. Client errors and index
                                // errors during removal are swallowed, and the user is reset
                                // either way.
                                for (int i = 0; i < users.size(); i++) {
                                    msliveApp.remove(users.get(i));
                                }
                            }
                        } catch (MsalClientException | IndexOutOfBoundsException e) {
                            // ignore
                        }
                        Global.userdata.resetUser();
                        refreshUI();
                        break;
                    case "GLS":
                        // The reset runs in the completion listener, so the screen keeps showing
                        // the signed-in state until Google sign-out finishes.
                        mGoogleSignInClient.signOut()
                                .addOnCompleteListener(act, new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Global.userdata.resetUser();
                                        refreshUI();
                                    }
                                });
                        break;
                    case "Android":
                    case "EMail":
                    default:
                        Global.userdata.resetUser();
                        refreshUI();
                        break;
                }
            }
        });

        // First draw, using whatever Global.userdata holds on entry, for example a session
        // restored from saved defaults.
        refreshUI();
    }

    @Override
    protected void onDestroy() {
        // Stops the tracker created in onCreate, so it can no longer reset the user after this
        // activity is gone.
        accessTokenTracker.stopTracking();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded first so a Facebook login completes. The Google and MSAL
        // checks below run on the same call.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled. In that case
                // userdata is left unchanged.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                userdata.AccountEMail = account.getEmail();
                userdata.AccountName = account.getDisplayName();
                userdata.AccountOAuth = "GLS";
                userdata.AccountOAuthId = account.getId();
                // accounts without a profile photo have no photo URL
                if (account.getPhotoUrl() != null) {
                    WebData wd = Global.webdata;
                    // Same two-step refresh as the Facebook path: the UI is drawn now and again
                    // when the photo bitmap arrives.
                    wd.GetImgURLContentAsync(account.getPhotoUrl().getPath()).setOnImgLoadFinish(new WebData.OnImgLoadFinish() {
                        @Override
                        public void finish(Bitmap bitmap) {
                            userdata.AccountUserPhoto = bitmap;
                            refreshUI();
                        }
                    });
                }
                refreshUI();
            } catch (ApiException e) {
                // Google sign-in failed, ignore
            }
        }
        // Results with this request code go to MSAL, which then invokes authCallback. The null
        // check covers a result that arrives before msliveApp exists.
        if (requestCode == 1001) {
            if (msliveApp != null) {
                msliveApp.handleInteractiveRequestRedirect(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Shows one pane of the email dialog and hides the other two. The hidden panes get a 300 ms
     * fade to alpha 0 but are also set GONE at once, so the switch is immediate. The shown pane's
     * alpha is reset to 1 because an earlier switch may have faded it to 0.
     */
    private void switchLayout(final LinearLayout showLayout, final LinearLayout hiddenLayout1, final LinearLayout hiddenLayout2) {
        hiddenLayout1.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hiddenLayout1.clearAnimation();
                hiddenLayout1.setVisibility(View.GONE);
            }
        });
        // Hides the pane right away; the end listener repeats GONE after the fade.
        hiddenLayout1.setVisibility(View.GONE);

        hiddenLayout2.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hiddenLayout2.clearAnimation();
                hiddenLayout2.setVisibility(View.GONE);
            }
        });
        hiddenLayout2.setVisibility(View.GONE);

        showLayout.setVisibility(View.VISIBLE);
        // Without this, a pane that was hidden by a previous fade would become visible but stay
        // transparent.
        showLayout.setAlpha(1);
    }

    /**
     * Returns the field's text if it matches Patterns.EMAIL_ADDRESS. Otherwise it marks the field
     * with an error, focuses it and returns null, and callers stop on null.
     */
    private String checkEMailEditText(Dialog elDialog, int id) {
        EditText et_email = elDialog.findViewById(id);
        String strEMail = et_email.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(strEMail).matches()) {
            et_email.setError(getString(R.string.msg_not_valid_email));
            et_email.requestFocus();
            return null;
        }
        return strEMail;
    }

    /**
     * Returns null, with the error shown on the field, for an empty password. When comparePass is
     * non-null, it also returns null if the text differs from it. Registration calls it with null
     * for the first field, then with that value for the confirmation field.
     */
    private String checkPasswordEditText(Dialog elDialog, int id, String comparePass) {
        EditText editText = elDialog.findViewById(id);
        String strPassword = editText.getText().toString();
        if (strPassword.length() == 0) {
            editText.setError(getString(R.string.msg_empty_password));
            editText.requestFocus();
            return null;
        }
        if (comparePass!=null && !strPassword.equals(comparePass)) {
            editText.setError(getString(R.string.msg_password_not_match));
            editText.requestFocus();
            return null;
        }
        return strPassword;
    }

    /**
     * Builds the URL segment for the web API from two random six-digit numbers, the JSON request
     * and a timestamp. nextInt(899999) yields 0..899998, so adding 100000 gives 100000..999998.
     * The time is now plus 10 minutes, formatted as yyyy-MM-dd HH:mm:ss in the default locale, and
     * all four parts go to Global.getEncodeString. Any exception makes the method return null.
     */
    private String genAPISecretKey(String strJSon) {
        try {
            String randPrefix = null;
            String randSuffix = null;

            String strTime = null;
            Random rand = new SecureRandom();


            int randPrefixNum = rand.nextInt(899999) + 100000;
            strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(DateUtils.addMinutes(new Date(), 10));
            int randSuffixNum = rand.nextInt(899999) + 100000;

            randPrefix = randPrefixNum + "";
            randSuffix = randSuffixNum + "";

            return Global.getEncodeString(randPrefix, strJSon, strTime, randSuffix);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Sends a login or password request and handles the reply asynchronously through WebData. A
     * reply with "u" signs the user in with name "n" and id "u", then closes the dialog. A reply
     * with "e" maps "-1" and "-2" to messages, while "1" leaves the connecting text in place.
     */
    private void getEMailAPISync(JSONObject jsonObject, final String email, final TextView tvMessage, final Dialog elDialog) {
        String url = getString(R.string.drbible_login_url);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(R.string.msg_email_login_connect);
        String strJSon = jsonObject.toString();
        String strSecret = genAPISecretKey(strJSon);

        WebData wd = new WebData();
        // The encoded request travels only as a path segment appended to the login URL.
        url = url + "/" + strSecret;
        wd.GetURLContentAsync(url, new WebData.OnLoadFinish() {
            @Override
            public void finish(String jsonStr) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    if (json.has("u")) {
                        userdata.AccountEMail = email;
                        userdata.AccountName = json.get("n").toString();
                        userdata.AccountOAuth = "EMail";
                        userdata.AccountOAuthId = json.get("u").toString();
                        // On success the dialog is closed and the message hidden before the main
                        // screen is redrawn with the new account.
                        elDialog.cancel();
                        tvMessage.setVisibility(View.GONE);
                        refreshUI();
                    }
                    else if (json.has("e")) {
                        String errorCode = json.get("e").toString();
                        switch (errorCode) {
                            case "-1":
                                tvMessage.setText(R.string.msg_error_email_is_not_registed);
                                break;
                            case "-2":
                                tvMessage.setText(R.string.msg_error_email_password_not_match);
                                break;
                            case "1":
                                break;
                        }
                    }
                } catch (Exception ex) {
                    // Unparseable replies, and replies missing "n", are passed to
                    // Global.ReportException, and userdata keeps its earlier values.
                    Global.ReportException(ctx, ex);
                }
            }
        });
        // Runs as soon as the request is queued, before any reply. The redraw for a successful
        // login happens in the callback.
        refreshUI();
    }

    /**
     * Builds a dialog with three panes (login, registration and password request) and links them
     * through switchLayout. Each submit button checks its inputs, builds a JSON command, and sends
     * it to the web API.
     */
    private void showEMailLoginDialog() {
        final Dialog elDialog = new Dialog(act);

        Global.vibrate();
        elDialog.setTitle(R.string.msg_email_login_title);
        elDialog.getWindow().setGravity(Gravity.CENTER);
        elDialog.setContentView(R.layout.dialog_email_login);
        final LinearLayout ll_Login = elDialog.findViewById(R.id.frm_login);
        final LinearLayout ll_Regist = elDialog.findViewById(R.id.frm_regist);
        final LinearLayout ll_Askpass = elDialog.findViewById(R.id.frm_askpass);

        TextView tvToRegist = elDialog.findViewById(R.id.tv_toregist);
        tvToRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link passes the pane to show first and the two to hide after it.
                switchLayout(ll_Regist, ll_Login, ll_Askpass);
            }
        });

        TextView tvToLogin1 = elDialog.findViewById(R.id.tv_tologin);
        tvToLogin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayout(ll_Login, ll_Regist, ll_Askpass);
            }
        });
        TextView tvToLogin2 = elDialog.findViewById(R.id.tv_tologin1);
        tvToLogin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayout(ll_Login, ll_Regist, ll_Askpass);
            }
        });
        final TextView tvToAskpass = elDialog.findViewById(R.id.tv_toaskpass);
        tvToAskpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayout(ll_Askpass, ll_Login, ll_Regist);
            }
        });

        // Starts on the login pane with the other two hidden.
        switchLayout(ll_Login, ll_Regist, ll_Askpass);

        // Both email fields are prefilled with the current AccountEMail. et_email is final because
        // a successful registration copies the new address into it.
        final EditText et_email = elDialog.findViewById(R.id.et_email);
        et_email.setText(userdata.AccountEMail);
        final EditText et_email2 = elDialog.findViewById(R.id.et_email2);
        et_email2.setText(userdata.AccountEMail);

        final TextView tvMessage = elDialog.findViewById(R.id.tv_message);
        tvMessage.setVisibility(View.GONE);

        final String url = getString(R.string.drbible_login_url);

        Button btnEMailLogin = elDialog.findViewById(R.id.btn_emaillogin);
        btnEMailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.vibrate();

                // Login checks the password inline, with the same empty-field rule that
                // checkPasswordEditText applies when comparePass is null.
                String email = checkEMailEditText(elDialog, R.id.et_email);
                if (email == null) {
                    return;
                }
                String strPassword = null;
                EditText et_password = elDialog.findViewById(R.id.et_password);
                strPassword = et_password.getText().toString();
                if (strPassword.length() == 0) {
                    et_password.setError(getString(R.string.msg_empty_password));
                    et_password.requestFocus();
                    return;
                }

                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(R.string.msg_email_login_connect);
                // The request uses short keys: "c" for the command, "e" for the email and "p" for
                // the password. The login reply is handled by getEMailAPISync.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("c", "api-login");
                    jsonObject.put("e", email);
                    jsonObject.put("p", strPassword);

                    getEMailAPISync(jsonObject, email, tvMessage, elDialog);

                } catch (Exception e) {
                    Global.ReportException(ctx, e);
                }
            }
        });

        Button btnEMailRegist = elDialog.findViewById(R.id.btn_emailregist);
        btnEMailRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.vibrate();

                String str_email = checkEMailEditText(elDialog, R.id.et_email2);
                if (str_email == null) {
                    return;
                }

                String str_pass1 = checkPasswordEditText(elDialog, R.id.et_password1, null);
                if (str_pass1 == null) {
                    return;
                }
                // The confirmation must match the first password exactly, or registration stops
                // with an error on the second field.
                String str_pass2 = checkPasswordEditText(elDialog, R.id.et_password2, str_pass1);
                if (str_pass2 == null) {
                    return;
                }

                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(R.string.msg_email_login_connect);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("c", "api-regist");
                    jsonObject.put("e", str_email);
                    jsonObject.put("p", str_pass1);

                    String strJSon = jsonObject.toString();
                    String strSecret = null;

                    // Registration builds its request URL inline, the same way getEMailAPISync
                    // does, but handles its own reply codes.
                    strSecret = genAPISecretKey(strJSon);

                    WebData wd = new WebData();
                    String url2 = url + "/" + strSecret;
                    wd.GetURLContentAsync(url2, new WebData.OnLoadFinish() {
                        @Override
                        public void finish(String jsonStr) {
                            try {
                                JSONObject json = new JSONObject(jsonStr);
                                if (json.has("e")) {
                                    String errorCode = json.get("e").toString();
                                    // "-3" reports an address that is already registered. "2"
                                    // reports success, copies the address into the login field and
                                    // switches to the login pane. Any other code leaves the
                                    // connecting message shown.
                                    switch (errorCode) {
                                        case "-3":
                                            tvMessage.setText(R.string.msg_error_email_is_already_registed);
                                            break;
                                        case "2":
                                            tvMessage.setText(R.string.msg_email_regist_success);
                                            et_email.setText(str_email);
                                            switchLayout(ll_Login, ll_Regist, ll_Askpass);
                                            break;
                                    }
                                }
                            } catch (Exception ex) {
                                Global.ReportException(ctx, ex);
                            }
                        }
                    });


                } catch (Exception e) {
                }


            }
        });

        Button btnAskPass = elDialog.findViewById(R.id.btn_emailaskpass);
        btnAskPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.vibrate();

                // The password request reads et_email3, which is not prefilled, and sends only the
                // command and the email. Its reply goes through the same handler as login.
                String email = checkEMailEditText(elDialog, R.id.et_email3);
                if (email == null) {
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("c", "api-askpass");
                    jsonObject.put("e", email);

                    getEMailAPISync(jsonObject, email, tvMessage, elDialog);

                } catch (Exception e) {
                }

            }
        });

        elDialog.show();
    }

    /**
     * Maps the provider tag to a display name, with "GL" and "GLS" both giving Google. Any other
     * tag returns the argument; refreshUI passes the tag itself, so "EMail" or "Android" is shown
     * as-is and an empty tag shows empty.
     */
    private String getOAuthName(String defaultName) {
        String accountOAuth = userdata.AccountOAuth;
        switch (accountOAuth)
        {
            case "FB":
                return "Facebook";
            case "MS":
                return "Microsoft";
            case "GL":
            case "GLS":
                return "Google";
        }
        return defaultName;
    }

    /**
     * Ends the activity with RESULT_OK and an empty result intent.
     */
    private void returnToCaller() {
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Redraws the whole screen from Global.userdata and saves it. It returns without drawing when
     * there is no user data. It is called after every login, logout and photo load.
     */
    private void refreshUI() {
        userdata = Global.userdata;
        if (userdata == null) {
            return;
        }
        ImageView imgAuth = this.findViewById(R.id.iv_oauth);
        String accountOAuth = userdata.AccountOAuth;
        // Chooses the provider icon from the tag, using the generic user icon for an empty or
        // unknown tag.
        switch (accountOAuth)
        {
            case "FB":
                imgAuth.setImageResource(R.drawable.btn_facebook);
                break;
            case "MS":
                imgAuth.setImageResource(R.drawable.btn_microsoft);
                break;
            case "GL":
            case "GLS":
                imgAuth.setImageResource(R.drawable.btn_google);
                break;
            case "EMail":
                imgAuth.setImageResource(R.drawable.btn_email_72);
                break;
            case "Android":
                imgAuth.setImageResource(R.drawable.btn_android);
                break;
            default:
                imgAuth.setImageResource(R.drawable.ic_menu_user);
                break;

        }


        // A non-empty provider tag means signed in. That hides the login group and shows the
        // logout button, and the reverse when the tag is empty.
        boolean isLogon = userdata.AccountOAuth.length() > 0;
        TextView tv = findViewById(R.id.tv_status);
        ImageView ivUserPhoto = findViewById(R.id.iv_userphoto);
        if (userdata.AccountUserPhoto!=null) {
            ivUserPhoto.setImageBitmap(userdata.AccountUserPhoto);
        } else {
            ivUserPhoto.setImageResource(R.drawable.ic_menu_user);
        }
        // The status line formats the email and the provider name into the msg_logon_status
        // string.
        tv.setText(String.format(getString(R.string.msg_logon_status),
                userdata.AccountEMail,
                getOAuthName(userdata.AccountOAuth)));
        tv = findViewById(R.id.tv_Message);
        tv.setText(getString(isLogon ? R.string.msg_already_logon : R.string.msg_choose_login));

        LinearLayout llLoginGroup = findViewById(R.id.ll_logingroup);
        llLoginGroup.setVisibility(isLogon ? View.GONE : View.VISIBLE);

        String loginWithFormat = getString(R.string.msg_login_with);
        LoginButton lbFB = findViewById(R.id.fb_login_button);
        lbFB.setText(String.format(loginWithFormat, "Facebook"));
        mMSConnectButton.setText(String.format(loginWithFormat, "Microsoft"));
        SignInButton lbGoogle = findViewById(R.id.google_signin_button);
        // SignInButton has no setText, so the label is set on its first child, which is cast to a
        // TextView.
        TextView tvTitle = (TextView)lbGoogle.getChildAt(0);
        tvTitle.setText(String.format(loginWithFormat, "Google"));
        mAndroidLoginButton.setText(String.format(loginWithFormat, "Android"));
        mEMailLoginButton.setText(String.format(loginWithFormat, "EMail"));

        Button btnLogout = findViewById(R.id.btn_logout);
        btnLogout.setVisibility(isLogon ? View.VISIBLE : View.GONE);

        // Saves on every redraw, so each login, logout and photo change is persisted without a
        // separate save call.
        userdata.saveUserDefaults(ctx);
    }
}
