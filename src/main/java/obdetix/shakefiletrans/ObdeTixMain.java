/*
 * Hosts a setup screen whose ViewPager shows the pages of SetupFragmentAdapter, tied to a circle
 * page indicator, plus a button that ends the activity. When the activity is destroyed it reads
 * the "ServiceDisable" flag from private preferences and either stops or starts
 * ShakeDetectService. So leaving the screen by any route, including the button, decides whether
 * the background service keeps running. start and stop both check the running-service list first,
 * so each does nothing when the service is already in the requested state.
 */
package obdetix.shakefiletrans;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import obdetix.shakefiletrans.service.ShakeDetectService;
import obdetix.shakefiletrans.setup.SetupFragmentAdapter;
import obdetix.shakefiletrans.utils.AccelerationSensorListener;

public class ObdeTixMain extends ActionBarActivity implements OnClickListener{
	ViewPager mViewPager;
	CirclePageIndicator mPageIndicator;
	SetupFragmentAdapter mAdapter;
	SensorManager mSensorManager;
	AccelerationSensorListener listener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake_studio_main);
		mViewPager=(ViewPager) findViewById(R.id.pager);
		mPageIndicator=(CirclePageIndicator) findViewById(R.id.indicator);
		mAdapter=new SetupFragmentAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mPageIndicator.setViewPager(mViewPager);
		
		Button defaultSetupBtn=(Button) findViewById(R.id.defaultSetupBtn);
		defaultSetupBtn.setOnClickListener(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shake_studio_main, menu);
		return true;
	}
	
	protected void onDestroy(){
		// The flag defaults to false when it was never written, so with no stored preference the
		// service is started on destroy.
		SharedPreferences pref=getSharedPreferences("ObdeTixPreferences", MODE_PRIVATE);
		boolean disableService=pref.getBoolean("ServiceDisable", false);
		if(disableService)
			stop();
		else start();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no further action; every other item falls through
			// to the superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		case R.id.defaultSetupBtn:
			defaultSetup(0);
			break;
		}
		
	}
	
	/**
	 * The type argument is not read. Finishing the activity leads to onDestroy, which is where the
	 * service is started or stopped.
	 */
	private void defaultSetup(final int type){
		finish();
	}
	
	private void start(){
		if(!isServiceRunning()){
		Intent serviceIntent=new Intent(this, ShakeDetectService.class);
		startService(serviceIntent);
		}
	}
	
	private void stop(){
		if(isServiceRunning()){
		Intent serviceIntent=new Intent(this, ShakeDetectService.class);
		stopService(serviceIntent);
		}
	}
	
	/**
	 * Asks for all running services (Integer.MAX_VALUE as the limit) and matches on the fully
	 * qualified class name of ShakeDetectService.
	 */
	private boolean isServiceRunning(){
		ActivityManager manager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (ShakeDetectService.class.getName().equals(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}
}
