/*
 * Builds the meter screen: ISO, aperture and shutter drums under coloured titles, plus lux and EV
 * readouts. Light readings reach mLux through LightEvent, and while the measuring button is
 * checked they become an incident value mIv and a target mEv = mIv + Sv. Each drum's position
 * listener decides which of aperture and time is locked, and updateDrumControl moves the unlocked
 * drum so that aperture plus time matches mEv.
 */
package jp.renbelia.lightmeterfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.util.List;

import jp.renbelia.drumcontrol.DrumControl;

public class MainActivity extends Activity {
	AperturesDrumControl mApertureControl;
	ShutterDrumControl mShutterControl;
	IsoDrumControl mIsoControl;
	int mTitleTextSize = 25;
	float mLux=0;
	float mIv=0;
	float mBv=0;
	float mEv=0;

	TextView mApertureText;
	TextView mShutterText;
	TextView mIsoText;
	ToggleButton mMeasuringButton;
	ToggleButton mFlushButton;
	
	/**
	 * A locked value stays as the user set it, and an unlocked one is recomputed from mEv; at
	 * start only Tv follows.
	 */
	boolean mLockedSv=true;
	boolean mLockedAv=true;
	boolean mLockedTv=false;
	
	/**
	 * Divisor in the incident formula: with 250, a reading of 80 lux gives 80 / (250 * 0.32) = 1,
	 * so mIv is 0.
	 */
	float mParamC=250;
	
	/**
	 * One step mode shared by all three drums: 0 full, 1 half, 2 third stops.
	 */
	int mStepMode=0; 
	
	String mSettingFile="lm_setting";
	
	LightEvent mLightEvent = new LightEvent();
	
	int mIsoTextColor = Color.parseColor("#00C000");
	int mApertureTextColor = Color.parseColor("#C00000");
	int mShutterTextColor = Color.parseColor("#0040FF");
	int mIsoTextColor2 = Color.parseColor("#006000");
	int mApertureTextColor2 = Color.parseColor("#600000");
	int mShutterTextColor2 = Color.parseColor("#0000C0");
	int mDefaultTextColor = Color.parseColor("#888888");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.activity_main);
	    
		//センサーの取得
	    SensorManager sensor_manager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    Sensor light_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_LIGHT);
		List<Sensor> slist = sensor_manager.getSensorList(Sensor.TYPE_LIGHT);
		// Without a light sensor the user is warned and no listener is registered, so mLux stays
		// 0.
		if (slist.size()==0) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.sensor_warning)
			.setPositiveButton("OK",null)
			.show();
		} else {
			sensor_manager.registerListener(mLightEvent, light_sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		createDrumControl();

		mMeasuringButton = (ToggleButton)findViewById(R.id.measuringButton);
		mMeasuringButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Checking the button recomputes from the last lux at once; unchecking leaves the
				// last result on screen, and every toggle vibrates for 100 ms.
				if(isChecked){
					updateIncidentLightValue();
				}
				Vibrator vibrator = (Vibrator)MainActivity.this.getSystemService(VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(100);	//100ms
				}
			}
		});
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	@Override
	protected void onDestroy() {
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(mLightEvent);
		super.onDestroy();
	}
	void createDrumControl() {
		TableLayout tableLayout = new TableLayout(this);
		tableLayout.setGravity(Gravity.CENTER);
		
		TableRow tableRow0 = new TableRow(this);
		tableRow0.setGravity( Gravity.CENTER );
		TableRow tableRow1 = new TableRow(this);
		tableRow1.setGravity( Gravity.CENTER );
		float scale = getDisplayScale(this);
		// scaledDensity turns the 10-unit padding into pixels for this display and font scale.
		tableRow0.setPadding(0,(int)(10f*scale),0,(int)(10f*scale));
		// Drums and titles are added in the same column order, ISO, F, T, so each title sits above
		// its drum.
		mIsoControl = new IsoDrumControl(this);
		mIsoControl.initialize(mStepMode);
		tableRow1.addView( mIsoControl );
		mIsoText = createTitleText("ISO");
		tableRow0.addView(mIsoText);		
		mApertureControl = new AperturesDrumControl(this);
		mApertureControl.initialize(mStepMode);
		tableRow1.addView( mApertureControl );
		mApertureText = createTitleText("F");
		tableRow0.addView(mApertureText);		
		mShutterControl = new ShutterDrumControl(this);
		mShutterControl.initialize(mStepMode);
		tableRow1.addView( mShutterControl );
		mShutterText = createTitleText("T");
		tableRow0.addView(mShutterText);		
		updateTitleTextColor();
		
		tableLayout.addView( tableRow0 );
		tableLayout.addView( tableRow1 );
		
		LinearLayout meter_layout = (LinearLayout)findViewById(R.id.meterLayout);
		meter_layout.addView( tableLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)  );
		
		mIsoControl.setOnPositionChangedListener( new DrumControl.OnPositionChangedListener() {
			@Override
			public void onPositionChanged(int index, int pos) {
				changeSv();
			}
		} );
		mApertureControl.setOnPositionChangedListener( new DrumControl.OnPositionChangedListener(){
			@Override
			public void onPositionChanged(int index, int pos) {
				changeAv();
			}
		} );
		mShutterControl.setOnPositionChangedListener( new DrumControl.OnPositionChangedListener(){
			@Override
			public void onPositionChanged(int index, int pos){
				changeTv();
			}
		});
		// Starting values: Sv 5 (the "100" label), Av 5 and Tv 6 (the "60" label).
		mIsoControl.setSpeedValue(5.0f);
		mApertureControl.setApertureValue(5.0f);
		mShutterControl.setTimeValue(6.0f);
	}
	private TextView createTitleText(String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(mTitleTextSize);
		tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
		Drawable d = getResources().getDrawable(R.drawable.title_button);
		tv.setBackgroundDrawable(d);
		return tv;
	}
	/**
	 * Locked values use the brighter colour and unlocked ones the darker variant, so the titles
	 * show which drum the meter will move.
	 */
	private void updateTitleTextColor() {
		if(mLockedSv){
			mIsoText.setTextColor(mIsoTextColor);
		} else {
			mIsoText.setTextColor(mIsoTextColor2);
		}
		
		if(mLockedAv){
			mApertureText.setTextColor(mApertureTextColor);
		} else {
			mApertureText.setTextColor(mApertureTextColor2);
		}
		
		if(mLockedTv){
			mShutterText.setTextColor(mShutterTextColor);
		} else {
			mShutterText.setTextColor(mShutterTextColor2);
		}
	}
	private void changeSv() {
		// A new ISO changes the exposure target, so mEv is recomputed from the current mIv before
		// the unlocked drum moves.
		mEv = mIsoControl.getSpeedValue() + mIv;
		
		if(!mLockedSv){
			mLockedSv=true;
			mLockedTv=false;
		}
		updateTitleTextColor();
		updateDrumControl();
		updateEvDisplay();
	}
	private void changeAv() {
		// Turning the aperture fixes it and makes the shutter the follower. Between them, changeAv
		// and changeTv keep exactly one of Av and Tv locked.
		if(!mLockedAv){
			mLockedAv=true;
			mLockedSv=true;
			mLockedTv=false;
		}
		updateTitleTextColor();
		updateDrumControl();
	}
	private void changeTv() {
		// The mirror of changeAv: Tv becomes fixed and the aperture follows.
		if(!mLockedTv){
			mLockedTv=true;
			mLockedAv=false;
		}
		updateTitleTextColor();
		updateDrumControl();
	}
	private void updateDrumControl() {
		// Only the unlocked one of Av and Tv is rewritten, as Ev minus the other: with mEv 11 and
		// Tv 6 the aperture gets Av 5. Av is floored at 0; Tv is passed on without a limit.
		if(!mLockedAv){
			//----Avを更新
			float Av = mEv - mShutterControl.getTimeValue();
			if(Av < 0.0f){
				Av = 0.0f;
			}
			mApertureControl.setApertureValue( Av );
		}
		if(!mLockedTv){
			//----Tvを更新
			float Tv = mEv - mApertureControl.getApertureValue();
			mShutterControl.setTimeValue( Tv );
		}
	}
	void updateDisplay() {
		float Sv = mIsoControl.getSpeedValue();
		// The target is rebuilt from the sensor side, then the drums and the EV text follow it.
		mEv = mIv + Sv;
		
		updateDrumControl();
		updateEvDisplay();
		TextView lux_txt = (TextView)findViewById(R.id.textLuxValue);
		// %5d right-aligns the lux in five columns and the cast drops the fraction.
		lux_txt.setText( String.format("%1$5d",(int)mLux) );
	}
	void updateEvDisplay() {
		// EV is shown with exactly one decimal in the default locale, so 11 appears as 11.0.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		TextView ev_txt = (TextView)findViewById(R.id.textEvValue);
		ev_txt.setText( nf.format(mEv) );
	}
	void updateLightValue(float lux) {
		mLux = lux;
		updateIncidentLightValue();
	}
	void updateIncidentLightValue() {
		// A reading reaches the drums only while the measuring button is checked; otherwise mLux
		// is stored but the screen keeps its last values. mIv is log2(lux / (mParamC * 0.32)), and
		// a reading of 0 lux makes it negative infinity.
		if(mMeasuringButton.isChecked()){
			//----入射光式のとき
			mIv = (float)( Math.log(mLux / (mParamC * 0.32)) / Math.log(2.0f) );
			
			//----反射光式のとき
			float E = (float)(mLux * Math.PI / 0.18);
			mBv = (float)(Math.log( (E / 0.32) * 12.5 ) / Math.log(2.0f));
			updateDisplay();
		}
	}
	class LightEvent implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// For a light sensor, values[0] is the illuminance in lux.
			updateLightValue( event.values[0] );
		}
		@Override
		public void onAccuracyChanged(Sensor sensor,int accuracy) {
		}
	}
	public static float getDisplayScale(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.scaledDensity;
	}
}
