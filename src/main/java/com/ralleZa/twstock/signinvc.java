/*
 * Sign-in screen that offers Google and Facebook login and closes itself once either sign-in
 * succeeds. onCreate creates the shared app.googleSignInClient only when it is still null, lets
 * the Google button start its sign-in intent with request code 99, and registers a Facebook
 * callback on a new CallbackManager. onActivityResult sends request code 99 to handleSignInResult
 * and every other result to the CallbackManager, so callbackManager has to be set before any
 * non-Google result arrives.
 */
package com.ralleZa.twstock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class signinvc extends templatevc implements View.OnClickListener {

    CallbackManager callbackManager;

    /**
     * getResult with ApiException.class throws when sign-in failed or was cancelled, so finish
     * runs only for a signed-in account; the account itself is not kept here.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            completedTask.getResult(ApiException.class);
            finish();

        } catch (Exception e) {
            // On failure the screen stays open so the user can try again.
            Log.w("",e.getLocalizedMessage());
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 99 matches the request code passed to startActivityForResult by the Google button.
        if (requestCode == 99) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        else {
            // Results from Facebook's LoginButton are handed to callbackManager, which then calls
            // the registered FacebookCallback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Close button handler; it only finishes the activity.
     */
    public void btnclose_click(View v) {
        try {
            finish();
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        isThisShowAD = true;
        super.onCreate(savedInstanceState);
        
        try {

            setContentView(R.layout.signinvc);

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The client is stored on app and reused the next time this screen opens; it asks only
            // for the email scope.
            if (app.googleSignInClient==null){
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                app.googleSignInClient = GoogleSignIn.getClient(this, gso);
            }

            LinearLayout ll = (LinearLayout) findViewById(R.id.mainLayout);
            getLayoutInflater().inflate(R.layout.intervalkb, ll, false);

            SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signInIntent = app.googleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, 99);


                }
            });

            LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
            // Requests only the email permission from Facebook.
            loginButton.setReadPermissions("email");


            // Created before registration so LoginManager's results reach this manager through
            // onActivityResult.
            callbackManager=CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Cancel and error leave the screen open and show no message.
                            finish();
                        }
                        @Override
                        public void onCancel() {
                        }
                        @Override
                        public void onError(FacebookException error) {
                        }
                    });

            
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
