/*
 * Shows ISO sensitivity as a drum of labels and converts between drum position and a speed value
 * Sv, where position 0 (the "50" label) is Sv 4. The step mode picks full, half or third stop
 * labels, so each position is worth 1, 1/2 or 1/3 of Sv, and changeStep rebuilds the row while
 * keeping the current Sv.
 */
package jp.renbelia.lightmeterfree;

import android.content.Context;
import android.util.AttributeSet;

import jp.renbelia.drumcontrol.DrumControl;

public class IsoDrumControl extends DrumControl {
	String[] iso_text1 = { "50","100", "200", "400", "800","1600","3200","6400","12800" };
	String[] iso_text2 = { "50","75","100","150","200","300","400","600","800","1200","1600","2400","3200","4800","6400" };
	String[] iso_text3 = { "50","64","80","100","125","160","200","250","320","400","500","640","800","1000","1250",
			"1600","2000","2500","3200","4000","5000","6400" };
	int mStepMode = 0;
	
	public IsoDrumControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public IsoDrumControl(Context context) {
		this(context,null);
	}
	public void initialize(int step) {
		changeStep(step);
	}
	public void setSpeedValue(float sv) {
		int pos=0;
		switch(mStepMode){
			case 0:
				// The cast truncates toward zero; in mode 2, Sv 5.0 gives (1.0 * 3) = 3, the "100"
				// label of iso_text3.
				pos = (int)(sv - 4.0f);
				break;
			case 1:
				pos = (int)((sv - 4.0f) * 2);
				break;
			case 2:
				pos = (int)((sv - 4.0f) * 3);
				break;
		}
		setPosition(pos);
	}
	public float getSpeedValue() {
		
		int val = getPosition();
		float Sv=0;
		switch(mStepMode){
			case 0:
				Sv = 4.0f + val;
				break;
			case 1:
				Sv = 4.0f + val * 0.5f;
				break;
			case 2:
				// Integer division gives whole stops and the remainder adds thirds: position 4
				// gives 1 + 4 + 0.333, about Sv 5.33, the "125" label.
				Sv = val/3 + 4.0f + (val % 3) * 0.33333334f;
				break;
		}
		
		return Sv;
	}
	public void changeStep(int step) {
		// Sv is read under the old mode before the rows are swapped, so the same sensitivity can
		// be set again in the new spacing.
		float sv = getSpeedValue();
		
		mStepMode = step;
		clearRow();
		setColorStep(step);
		switch(step){
			case 1:
				addRow(iso_text2,100,iso_text2.length);
				break;
			case 2:
				addRow(iso_text3,100,iso_text3.length);
				break;
			default:
				addRow(iso_text1,100,iso_text1.length);
				break;
		}
		setSpeedValue(sv);
	}
}
