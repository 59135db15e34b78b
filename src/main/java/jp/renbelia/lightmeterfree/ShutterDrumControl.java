/*
 * Shows shutter speeds as a drum of labels and converts between drum position and a time value Tv,
 * where position 0 (the "8000" label) is Tv 13 and each later position is a full, half or third
 * stop slower, depending on the step mode. changeStep reads Tv under the old mode, swaps in the
 * matching label row, then sets the same Tv again so the shown speed survives the change.
 */
package jp.renbelia.lightmeterfree;

import android.content.Context;
import android.util.AttributeSet;

import jp.renbelia.drumcontrol.DrumControl;

public class ShutterDrumControl extends DrumControl {
	String[] tv_text1 = {"8000","4000","2000","1000","500","250","125","60","30","15","8","4","2"," 1\""," 2\""," 4\""," 8\""," 15\""," 30\""};
	String[] tv_text2 = {"8000","6000","4000","3000","2000","1500","1000","750","500","350","250","180","125","90","60","45","30","20","15","10","8","6","4","3","2"," 0.7\""," 1.0\""," 1.5\""," 2\""," 3\""," 4\""," 6\""," 8\""," 10\""," 15\""," 20\""," 30\""};
	String[] tv_text3 = {"8000","6400","5000","4000","3200","2500","2000","1600","1250","1000","800","640","500","400","320","250","200","160","125","100","80","60","50","40","30","25","20","15","13","10","8","6","5","4","3"," 0.4\""," 0.5\""," 0.6\""," 0.8\""," 1.0\""," 1.3\""," 1.6\""," 2.0\""," 2.5\""," 3.2\""," 4\""," 5\""," 6\""," 8\""," 10\""," 13\""," 15\""," 20\""," 25\""," 30\""};
	int mStepMode = 0;
	
	public ShutterDrumControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ShutterDrumControl(Context context) {
		this(context,null);
	}
	public void initialize(int step) {
		changeStep(step);
	}

	//shutter-speed value
	public float getTimeValue() {
		float Tv;
		int pos = getPosition();
		switch(mStepMode){
			case 1:
				// Position 14 in half-stop mode gives 13 - 7 = Tv 6, the "60" label.
				Tv = 13 - pos/2.0f;
				break;
			case 2:
				Tv = 13 - pos/3.0f;
				break;
			default:
				Tv = 13 - pos;
				break;
		}
		return Tv;
	}
	public void setTimeValue(float Tv) {
		int pos;
		// The cast truncates toward zero, so in mode 0, Tv 6.4 gives 6.6 and then position 6,
		// which is "125" (Tv 7) rather than "60". In mode 2, Tv 6 gives position 21, which is also
		// "60".
		switch(mStepMode){
			case 0:
				pos = (int)(13-Tv);
				break;
			case 1:
				pos = (int)((13-Tv)*2);
				break;
			case 2:
				pos = (int)((13-Tv)*3);
				break;
			default:
				pos = (int)(13-Tv);
		}
		setPosition(pos);
	}
	public void changeStep(int step) {
		float tv = getTimeValue();
		
		mStepMode = step;
		clearRow();
		setColorStep(step);
		switch(step){
			case 1:
				addRow(tv_text2,100,tv_text2.length);
				break;
			case 2:
				addRow(tv_text3,100,tv_text3.length);
				break;
			default:
				addRow(tv_text1,100,tv_text1.length);
				break;
		}
		
		setTimeValue(tv);
	}
}
