/*
 * Entry screen that finds a drawing button, a login button and email and password fields in the
 * main layout, then attaches click handlers to both buttons. onCreate must set the content view
 * before init looks the views up, and init must run before bind uses the buttons it finds. The
 * drawing button opens DrawActivity through an explicit intent, while the login handler reads both
 * text fields and logs the click.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanvevan.create.R;

public class MainActivity extends Activity {
	private final String LOG_TAG = "MainActivity";
	Button goToDrawingBtn;
	Button loginButton;
	EditText emailTxt;
	EditText passwordTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// init fills the view fields that bind dereferences, so this order is required.
		init();
		bind();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*
		 * Inflate the menu; this adds items to the action bar if it is present.
		 */
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	private void init() {
		goToDrawingBtn = (Button) findViewById(R.id.startRecording);
		loginButton = (Button) findViewById(R.id.loginBtn);
		emailTxt = (EditText) findViewById(R.id.userEmailTxt);
		passwordTxt = (EditText) findViewById(R.id.userPasswordTxt);
	}

	private void bind() {	
		goToDrawingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Class navClass = DrawActivity.class;
				Log.d(LOG_TAG, "Clicked on goToDrawingBtn. Navigating to " + navClass.getName());
				gotToActivity(navClass);
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Class navClass = DrawActivity.class;
				String email = emailTxt.getText().toString();
				String psw = passwordTxt.getText().toString();
				Log.d(LOG_TAG, "Clicked on loginButton. Navigating to " + navClass.getName());
			}
		});
	}
	
	/**
	 * Builds an explicit intent aimed at the given activity class from this context and starts
	 * that screen.
	 */
	private void gotToActivity(Class activity) {
	    Intent intent = new Intent(this, activity);
	    startActivity(intent);
	}
	
}
