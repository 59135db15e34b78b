package jp.renbelia.lightmeterfree;

import android.content.Context;
import android.util.AttributeSet;

import jp.renbelia.drumcontrol.DrumControl;

/**
 * Drum of apertures. Position and APEX aperture value Av = 2 log2(N) convert both ways. In every
 * step mode, position 0 is f/1.0 at Av 0, and each position is one, half or third stop smaller.
 */
public class AperturesDrumControl extends DrumControl {
	String[] av_text1 = { "1.0","1.4","2.0","2.8","4.0","5.6","8","11","16","22","32" };
	String[] av_text2 = { "1.0","1.2","1.4","1.7","2.0","2.4","2.8","3.3","4.0","4.8","5.6","6.7","8","9.5","11","13",
			"16","19","22","27","32" };
	String[] av_text3 = { "1.0","1.1","1.2","1.4","1.6","1.8","2.0","2.2","2.5","2.8","3.2","3.5","4.0","4.5","5.0",
			"5.6","6.3","7.1","8","9","10","11","13","14","16","18","20","22","25","29","32" };
	int mStepMode = 0;
	
	public AperturesDrumControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AperturesDrumControl(Context context) {
		this(context,null);
	}
	public void initialize(int step) {
		changeStep(step);
	}
	/**
	 * Av becomes a position in whole, half or third stops. The cast truncates toward f/1.0.
	 */
	public void setApertureValue(float av) {
		int pos=0;
		switch(mStepMode){
			case 0:
				pos = (int)av;
				break;
			case 1:
				pos = (int)(av * 2);
				break;
			case 2:
				pos = (int)(av * 3);
				break;
		}
		setPosition(pos);
	}
	public float getApertureValue() {
		
		int val = getPosition();
		float Av=0;
		switch(mStepMode){
			case 0:
				Av = val;
				break;
			case 1:
				Av = val * 0.5f;
				break;
			case 2:
				// As in IsoDrumControl: whole stops stay exact and 0.33333334f sits just above 1/3,
				// so setApertureValue truncates the value back to the same position.
				Av = val/3 + (val % 3) * 0.33333334f;
				break;
		}
		
		return Av;
	}
	public void changeStep(int step) {
		// Read Av while the old mode and rows still apply, so the aperture survives the switch,
		// truncated onto the new grid.
		float av = getApertureValue();
		
		mStepMode = step;
		clearRow();
		setColorStep(step);
		switch(step){
			case 1:
				addRow(av_text2,100,av_text2.length);
				break;
			case 2:
				addRow(av_text3,100,av_text3.length);
				break;
			default:
				addRow(av_text1,100,av_text1.length);
				break;
		}
		setApertureValue(av);
	}
}
