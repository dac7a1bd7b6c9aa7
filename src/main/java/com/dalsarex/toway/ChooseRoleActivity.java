/*
 * Lets the user choose to act as a passenger or a driver and sends the choice through the
 * inherited baseRequests.userRole. The response reaches roleListener as a JSON string. When
 * error_code is OK, the role is stored in prefLoader from the response's data field and the flow
 * continues to StartProfileActivity. Other responses and parse failures show a toast.
 */
package com.dalsarex.toway;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.tasks.RequestTask;

import org.holoeverywhere.widget.Button;
import org.json.JSONObject;

public class ChooseRoleActivity extends BaseActivity implements View.OnClickListener {
	Button buttonPassenger;
	Button buttonDriver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_role);
		
		// initUi must run first because initGlobal attaches listeners to the buttons it looks up.
		initUi();
		initGlobal();
	}
	
	public void initUi(){
		buttonPassenger = (Button)findViewById(R.id.buttonPassenger);
		buttonDriver = (Button)findViewById(R.id.buttonDriver);
	}
	
	public void initGlobal(){
		buttonPassenger.setOnClickListener(this);
		buttonDriver.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonPassenger:
			// Passenger is sent as 0 and driver as 1.
			baseRequests.userRole(0, roleListener);
			break;
		case R.id.buttonDriver:
			baseRequests.userRole(1, roleListener);
			break;
		}
	}
	
	RequestTask.OnRequestObtainedListener roleListener = new RequestTask.OnRequestObtainedListener() {
		
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + "");
			try{
				JSONObject jsonResult = new JSONObject(response);
				// optString yields an empty string when error_code is absent, so such responses
				// fall into the else branch.
				if(jsonResult.optString("error_code").equalsIgnoreCase("OK")){
					// The stored role comes from the server's data value, not from the button that
					// was pressed.
					prefLoader.setRole(TowayApp.intToBool(jsonResult.optInt("data")));
					Intent intent = new Intent(context, StartProfileActivity.class);
					startActivity(intent);
					finish();
				}
				else{
					Toast.makeText(context, jsonResult.optString("error_text"), Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception ex){
				Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
		}
	};
}
