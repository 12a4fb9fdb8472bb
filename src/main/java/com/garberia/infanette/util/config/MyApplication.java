/*
 * Sets up app-wide libraries once, in onCreate at process start, and releases the audio recorder
 * in onTerminate. The camera manager is configured in this order: P2P init and the network flag on
 * the class, then the instance flags, then FEC data from a raw resource and its resolution.
 */
package com.garberia.infanette.util.config;

import android.app.Application;
import android.view.ViewConfiguration;

import com.ixrelor.ipcam.lib.control.AudioRecordManager;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.garberia.infanette.R;
import com.garberia.infanette.fragment.main.device.DeviceInfo;
import com.garberia.infanette.fragment.main.device.SportsPrefs;
import com.garberia.infanette.fragment.main.photoalbum.ImageLoaderConfig;

import java.io.InputStream;

public class MyApplication extends Application {

	private AudioRecordManager audioRecordManager = null;
	private IpCamManager ipCamManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
		ImageLoaderConfig.initImageLoader(this);

		DeviceInfo.init( this );
		SportsPrefs.init(this);

		audioRecordManager = AudioRecordManager.getInstance();
		IpCamManager.initP2P();
		IpCamManager.setChinaMobile( true );
		ipCamManager = IpCamManager.getInstance();
		ipCamManager.setShowLog( false );
		ipCamManager.setDebug( false );

		// The raw stream and the device's maximum fling velocity are passed together to initFec.
		InputStream inputStream = getResources().openRawResource( R.raw.test6_para );
		ipCamManager.initFec( inputStream, ViewConfiguration.get( this ).getScaledMaximumFlingVelocity() );
		ipCamManager.setFecResolution( 1, 560 );

    }

	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		uninitAudio();
		super.onTerminate();
	}
	
	/**
	 * Exceptions from uninitAudioRecord are ignored, so termination always goes on to
	 * super.onTerminate.
	 */
	public void uninitAudio() {
		
		try {
			audioRecordManager.uninitAudioRecord(); // 反初始化audiomanager
		} catch ( Exception e ) {
			
		}
	}

}
