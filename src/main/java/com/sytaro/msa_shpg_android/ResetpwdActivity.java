/*
 * Lets a user request a password reset by name plus either an email address or a phone number with
 * area code, and a check box chooses between the two. Ticking the box switches the contact field
 * to phone input and shows the area code field. The area code is requested from BlmUserManager
 * when a name is set and the area code is empty, either when the box is ticked or when the name
 * field loses focus, and it arrives through refreshAreacodeView. The reset button validates the
 * fields and a verification code before calling ForgetPwd, whose outcome returns through
 * showResetpwdResult on the static instance.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renvibex.android.model.impls.BlmUserManager;

public class ResetpwdActivity  extends Activity{
    private static ResetpwdActivity instance = null;
	private BlmUserManager user;
	private AlertDialog wizardDialog;
	private EditText nameText;
	private EditText phonemailText;
	private EditText AreacodeText;
	private VerifyCodeView vercode;
	private EditText VcodeText;
    public static ResetpwdActivity instance() {
    	return instance;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(!LauncherActivity.isPhone)
        	setContentView(R.layout.resetpwd);
        else{
        	setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        	setContentView(R.layout.phone_resetpwd);
        }
        
        user = BlmUserManager.instance();
        
        String username = null;
		Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null){
            username = intent.getExtras().getString("username");
        }
        
        AreacodeText = (EditText)findViewById(R.id.areacode_text);
        AreacodeText.setInputType(InputType.TYPE_CLASS_PHONE);//只允许输入数字
        
        phonemailText = (EditText)findViewById(R.id.phonemail_repwd);
        final CheckBox switchbtn = (CheckBox)findViewById(R.id.switch_repwd);
        
        // Applies the mode for the box's starting state, since the listener below only reacts to
        // later changes.
        if(switchbtn.isChecked()) {
        	AreacodeText.setVisibility(View.VISIBLE);
        	phonemailText.setHint(getString(R.string.phone_tip));
			phonemailText.setInputType(InputType.TYPE_CLASS_PHONE);//只允许输入数字
        } else {
			AreacodeText.setVisibility(View.GONE);
			phonemailText.setHint(getString(R.string.email_tip));
			phonemailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        
        // The listener reads nameText, which is assigned further down; it can only fire after
        // onCreate has set that field.
        switchbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					AreacodeText.setVisibility(View.VISIBLE);
					phonemailText.setHint(getString(R.string.phone_tip));
					phonemailText.setInputType(InputType.TYPE_CLASS_PHONE);//只允许输入数字
					// Requests the area code only when a name exists and no area code is filled
					// in, so a code already shown is not asked for again.
					if(nameText.getText() != null &&  !nameText.getText().toString().isEmpty()
							&& (AreacodeText.getText() == null ||  AreacodeText.getText().toString().isEmpty()) ) {
						user.reqAreaCode(nameText.getText().toString());
					}
				} else {
					AreacodeText.setVisibility(View.GONE);
					phonemailText.setHint(getString(R.string.email_tip));
					phonemailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
			}
		});
        
        nameText = (EditText)findViewById(R.id.repwd_name);
        nameText.setText(username);
        nameText.setOnFocusChangeListener(new  View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the name field makes the same area code request as ticking the phone
				// box.
				if(!hasFocus) {
					if(nameText.getText() != null &&  !nameText.getText().toString().isEmpty()
							&&(AreacodeText.getText() == null ||  AreacodeText.getText().toString().isEmpty())) {
						user.reqAreaCode(nameText.getText().toString());
					}
				}
			}
		});        
        
        final Button reset_btn = (Button)findViewById(R.id.repwd_btn); 
        vercode=(VerifyCodeView)findViewById(R.id.verifycode);
        VcodeText = (EditText)findViewById(R.id.vcode_repwd);
        VcodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        reset_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Status 1 or status 2 stops the reset with its own error before any field is
				// checked.
				if(BlmService.instance().CONN_SERVER_STATUS == 1)
					{showDialog(getString(R.string.conn_server_failed));
					return;}
					else if(BlmService.instance().CONN_SERVER_STATUS == 2) 
						{showDialog(getString(R.string.server_ip_error));
					return;}
				if(nameText.getText() == null || nameText.getText().toString().isEmpty()) {
					showDialog(getString(R.string.name_tip));
				} else if (switchbtn.isChecked() && (AreacodeText.getText() == null || AreacodeText.getText().toString().isEmpty())) {
					showDialog(getString(R.string.phone_tip));
				} 
				else if(phonemailText.getText() == null || phonemailText.getText().toString().isEmpty()) {
					showDialog(getString(R.string.email_phone_tip));
				} else if(VcodeText.getText() == null || VcodeText.getText().toString().isEmpty()){
					showDialog(getString(R.string.vcode_tip));
				} else {
					String vcode = VcodeText.getText().toString();
					// The typed code must pass the VerifyCodeView's check before any request is
					// sent.
					if((vcode == null )|| !(vercode.checkVcode(vcode))){
						showDialog(getString(R.string.error_vcode_tip));
					} else {
						// Phone mode sends the name, an empty email, the area code and the phone
						// number. Email mode sends the name and email with both phone values
						// empty. An area code set by refreshAreacodeView includes its leading plus
						// sign.
						if(switchbtn.isChecked())
							user.ForgetPwd(nameText.getText().toString(), "", AreacodeText.getText().toString(), phonemailText.getText().toString());
						else
							user.ForgetPwd(nameText.getText().toString(), phonemailText.getText().toString(), "", "");
					}
				}
			}
		});
        
        instance = this;
    }
    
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
     * Fills the area code field with a plus prefix, so 44 becomes +44; null leaves the field
     * unchanged.
     */
    public void refreshAreacodeView(String areacode) {
    	if(areacode != null)
    		AreacodeText.setText("+" + areacode);
    }
    
     /**
      * For eid 0, msg 1 to 3 picks one of three success messages, and any other msg passes a null
      * message. The name and message then go back to the caller, and the method returns without a
      * dialog. Code 100 reports an unmatched account, and every other code reports a general
      * failure.
      */
     public void showResetpwdResult(int eid, int msg){
    	String message = null;
    	switch(eid){
    	case 0: {
    		switch(msg) {
    		case 1:
    			message = getString(R.string.resetpwd_succ1);
    			break;
    		case 2:
    			message = getString(R.string.resetpwd_succ2);
    			break;
    		case 3:
    			message = getString(R.string.resetpwd_succ3);
    			break;
    		}
    		startLoginActivity(nameText.getText().toString(), message);
    		return;
    	}
    	case 100:
    		message = getString(R.string.unmatch_account);
    		break;
    	default: 
    		message = getString(R.string.failed_resetpwd);
    		break;
    	}
    	
		// Only positive codes reach a dialog, so a negative code shows nothing.
		if((eid > 0) && (message != null))
			showDialog(message);
	}
     
     /**
      * Returns the name and message to the calling activity as RESULT_OK extras and finishes. The
      * LoginActivity intent only carries the result and is not started.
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
