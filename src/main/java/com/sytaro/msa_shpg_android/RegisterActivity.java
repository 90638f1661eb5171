/*
 * Collects a user name, password and email for registration, and enables the register button only
 * while the terms check box is ticked. A tap checks the server connection status and that no field
 * is empty, then passes the name, email and an MD5 hash of the password to
 * BlmUserManager.Register. The outcome comes back later through showRegisterResult on the static
 * instance. Success returns the name and a message to the caller and closes the screen, and other
 * codes show an alert.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renvibex.android.model.impls.BlmUserManager;
import com.sytaro.msa_shpg_android.tools.MD5;

public class RegisterActivity extends Activity {
    private static RegisterActivity instance = null;
    
	private static BlmUserManager user;
	
	private AlertDialog wizardDialog;

	private EditText nameText;
	
    public static RegisterActivity instance() {
    	return instance;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-phone devices use the register layout; phones switch to a translucent, title-less
        // theme before loading the phone layout.
        if(!LauncherActivity.isPhone)
        	setContentView(R.layout.register);
        else{
        	setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        	setContentView(R.layout.phone_register);
        }
        
        user = BlmUserManager.instance();
        
        String username = null;
    	String email = null;
		Intent intent = getIntent();
        // The starting intent may prefill name and email; without extras both fields are given
        // null text.
        if (intent != null && intent.getExtras() != null){
            username = intent.getExtras().getString("username");
           	email = intent.getExtras().getString("email");
        }
        
        final Button reg_btn = (Button)findViewById(R.id.reg_btn); 
        
        nameText = (EditText)findViewById(R.id.reg_name);
        nameText.setText(username);
        final EditText pwdText = (EditText)findViewById(R.id.reg_pwd);
        final EditText emailText = (EditText)findViewById(R.id.email_reg);
        emailText.setText(email);
        CheckBox clause_chk = (CheckBox)findViewById(R.id.clause_chk);
        clause_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) 
					reg_btn.setClickable(true);
				else
					reg_btn.setClickable(false);
			}
		});
        
        
        reg_btn.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View view) {
				// Status 1 and status 2 each show their own error and stop before any field is
				// checked.
				if(BlmService.instance().CONN_SERVER_STATUS == 1)
					{showDialog(getString(R.string.conn_server_failed));
					return;}
					else if(BlmService.instance().CONN_SERVER_STATUS == 2) 
						{showDialog(getString(R.string.server_ip_error));
					return;}

				// Fields are checked in the order name, password, email, and only the first empty
				// one is reported.
				if(nameText.getText() == null||  nameText.getText().toString().isEmpty()){
					showDialog(getString(R.string.name_tip));
				} else if(pwdText.getText() == null || pwdText.getText().toString().isEmpty()) {
					showDialog(getString(R.string.pwd_tip));
				} else if(emailText.getText() == null || emailText.getText().toString().isEmpty()) {
					showDialog(getString(R.string.email_tip));
				} else {
					if (user != null ){
						// Only the MD5 hash of the password is sent, and the result arrives later
						// through showRegisterResult.
						user.Register(nameText.getText().toString(), 
								emailText.getText().toString(),
								MD5.md5s(pwdText.getText().toString()));
					}
				}
			}
		});
        // after setOnClickListener, which makes the button clickable
        reg_btn.setClickable(clause_chk.isChecked());
        
        instance = this;
    }
    
    /**
     * Shows a non-cancelable alert whose OK button only dismisses it; a null message shows
     * nothing.
     */
    private void showDialog(String msg){
    	if(msg != null){
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(msg)
        	       .setCancelable(false)
        	       .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
        	       });
        	AlertDialog alertDialog = builder.create();
        	alertDialog.show();    		
    	}
    }

    
	/**
	 * Maps a result code to a message: 0 is success, 4 a duplicate name, 5 a duplicate email, and
	 * any other code a general failure. Success hands off to startLoginActivity instead of showing
	 * a dialog.
	 */
	public void showRegisterResult(int eid){
    	String message = null;
    	switch(eid){
    	case 0:{
			message = getString(R.string.register_success);
			startLoginActivity(nameText.getText().toString(), message);
			break;
    	}
    	case 4: {
			message = getString(R.string.duplicate_name);
			break;
    	}
    	case 5: {
			message = getString(R.string.duplicate_email);
			break;
    	}
    	default:
			message = getString(R.string.failed_register);
			break;
    	}
		// A negative code gets the failure message but shows no dialog, because of the eid > 0
		// check.
		if((eid > 0) && (message != null))
			showDialog(message);
	}
    
	
    /**
     * Returns the user name and message to the calling activity as RESULT_OK extras and finishes.
     * The LoginActivity intent only carries the result and is not started here.
     */
    void startLoginActivity(String userid, String msg) {
    	Bundle bundle = new Bundle();      
    	bundle.putString("username", userid);  
     	bundle.putString("msg", msg);
    	Intent intent = new Intent(this, LoginActivity.class);  
    	intent.putExtras(bundle);
    	setResult(RESULT_OK, intent);
    	finish();
    }
    
}
