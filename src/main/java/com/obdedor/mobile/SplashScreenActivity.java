package com.obdedor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

public class SplashScreenActivity extends Activity 
{
	Thread splashTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		disableRotation();		
		setContentView(R.layout.splash);
		
		splashTimer = new Thread() 
		{
			public void run() 
			{
				try {
					int waitTime = 0;
					
					// Polls in 100 ms steps so an interrupt from a touch ends the 5000 ms wait
					// early; the total is 50 sleeps.
					while(waitTime < 5000)	
					{
						sleep(100);
						waitTime += 100;
					}
				} catch(InterruptedException e) {
					// a touch cuts the wait short
				}
				finally
				{
					// Runs after both timeout and touch, so the next screen opens exactly once,
					// unless Back has already closed the splash; finishing first keeps the splash
					// out of the back stack.
					if(!isFinishing())
					{
						finish();
						startActivity(new Intent("com.obdedor.mobile.ObdedorMobileActivity"));
					}
					enableRotation();
				}
			}
		}; 
		
		splashTimer.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The thread is only null before onCreate runs; interrupting a finished thread has no
		// effect.
		if(splashTimer != null)
			splashTimer.interrupt();
			
		return super.onTouchEvent(event);
	}

	public void enableRotation() 
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Locks the current orientation for the splash, since a rotation would recreate the activity
	 * and start a second timer.
	 */
	public void disableRotation() 
	{
		int orientation = getResources().getConfiguration().orientation;
		// Configuration values differ from the ActivityInfo request constants
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
