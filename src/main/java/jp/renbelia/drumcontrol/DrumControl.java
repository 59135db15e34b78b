/*
 * Builds a drum-roll picker. Each addRow call appends a vertically scrolling column of text cells,
 * placed side by side in a horizontal layout, and a lens view stacked above every column paints a
 * tinted band across the centre slot. Each column is a DrumControlScrollView holding a vertical
 * list padded with two blank cells above and below. That list sits in a frame whose cover bitmap
 * darkens its top and bottom. Sizes are multiplied by the display's scaledDensity. Position
 * get/set and the public listener go through mScrollView, which is only the most recently added
 * column.
 */
package jp.renbelia.drumcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrumControl extends FrameLayout{
	LinearLayout mLayout;
	
	DrumControlScrollView mScrollView = null;
	/**
	 * Sum of the scaled widths of all columns, in pixels; it fixes the lens bitmap width, so it
	 * must be current before the lens is first drawn.
	 */
	private int mLensWidth = 0;
	
	int mTextSize = 30;
	/**
	 * Height of one cell before scaling, shared by every TextView, the lens and the snapping in
	 * DrumControlScrollView.
	 */
	int mLayoutHeight = 50;
	/**
	 * Visible drum height: 4.5 cells (250 - 25 = 225), so the centre slot falls a quarter cell
	 * below a cell boundary.
	 */
	int mHeight = mLayoutHeight * 5 - mLayoutHeight / 2;
	
	
	int mDrumColor = 0;
	int mDrumTextColor = 0;
	int mDrumTextColor2 = 0;
	int mDrumLensColor = 0;
	/**
	 * When above zero, every (step + 1)-th cell by id keeps the main text colour; addTextView
	 * reads it, so set it before addRow.
	 */
	int mStepColor = 0;
	
	OnPositionChangedListener mListener = null;
	View mLens;
	/**
	 * Lens image cached after its first draw; clearRow drops it so the next draw rebuilds it at
	 * the new width.
	 */
	Bitmap mLensBitmap = null;
	
	public interface OnPositionChangedListener {
		/**
		 * callback
		 * @param index	index of the row
		 * @param position current position
		 */
		public void onPositionChanged(int index, int position);
	}
	
	public DrumControl(Context context) {
		this(context, null);
	}
	public DrumControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mDrumColor = getHSVtoInt(0, 0, 0.9f, 255);
		mDrumTextColor = getHSVtoInt(0, 0, 0, 255);
		mDrumTextColor2 = getHSVtoInt(220, 0.7f, 0.5f, 255);
		mDrumLensColor = Color.rgb(0, 200, 120);
		
		this.setWillNotDraw(false);
		
		mLayout = new LinearLayout(context, attrs);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		addView(mLayout, lp);
		
		// レンズレイヤーを追加
		addLens();
	}
	
	// カラードラムレンズレイヤー
	private void addLens() {
		// Added after mLayout, so the lens is stacked above every column.
		mLens = new View(getContext()) {
			protected void onDraw(Canvas canvas) {
				drawLens(this, canvas);
			}
		};
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(mLens, params);
	}
	
	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		this.mListener 	= listener;
	}
	public void setColorStep(int step) {
		this.mStepColor = step;
	}
	
	public void setDrumHeight(int height) {
		this.mHeight = height;
	}
	
	/**
	 * カラードラムを一列追加する
	 * @param texts cell names
	 * @param width layout width (dp)
	 * @param type unused
	 */
	public void addRow(String[] texts, int width, int type) {

		// scaledDensity follows the user's font scale as well as screen density, so columns grow
		// with both.
		float scale = getDisplayScale(getContext());
		
		int w = (int) (width * scale);
		mLensWidth += w;
		
		int h = (int) (mHeight * scale);
		// Rounds the column height up to an even pixel count, e.g. 337 becomes 338.
		h += h % 2;

		// ドラム１列分のスクロールビュー
		DrumControlScrollView scroll = new DrumControlScrollView(getContext(), (int) (mLayoutHeight * scale), texts.length);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setFadingEdgeLength(0);
		// Relays this column's changes to the public listener, always with index 0 whichever
		// column fired.
		scroll.setOnPositionChangedListener(new DrumControlScrollView.OnPositionChangedListener() {
			@Override
			public void onPositionChanged(int pos) {
				if(mListener != null) {
					mListener.onPositionChanged(0, pos);
				}
			}
		});
		mScrollView = scroll;
		
		// リニアレイアウトの作成
		LinearLayout linear = new LinearLayout(getContext());
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setBackgroundColor(mDrumColor);
		
		// 上下に余白のダミー行を挿入
		addTextView("", linear, -1);
		addTextView("", linear, -2);
		
		// テキストを挿入
		for (int i = 0; i < texts.length; i++) {
			addTextView(texts[i], linear, i);
		}
		
		addTextView("", linear, -3);
		addTextView("", linear, -4);
		
		// スクロールビューにリニアレイアウトを追加
		FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		scroll.addView(linear, layoutparams);
		
		// スクロールビューを含むフレームを作成
		FrameLayout frame = new FrameLayout(getContext());
		frame.setPadding((int)(2 * scale), 0, (int)(2 * scale), 0);
		frame.addView(scroll, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		// スクロールビューにオーバーレイを作成
		LinearLayout layout = createCover();	// カバー領域を作成
		frame.addView(layout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// メインレイアウトに追加
		mLayout.addView(frame, w, h);
		
		// mScrollView now points at the new column, so only that column is moved to its first
		// item.
		setPosition(0);
	}
	
	/**
	 * カラードラムを全て初期化
	 */
	public void clearRow() {
		mLayout.removeAllViews();
		mScrollView = null;
		mLensWidth = 0;
		mLensBitmap  = null;
	}
	
	/**
	 * カラードラム一列に行を追加する
	 * @param text 	表示テキスト
	 * @param layout 追加先のレイアウト
	 * @param id 行のビューID
	 */
	private void addTextView(String text, ViewGroup layout, int id) {
		TextView txt = new TextView(getContext());

		// Example with step 4: ids 0, 5 and 10 get mDrumTextColor, and ids 1 to 4 and 6 to 9 get
		// mDrumTextColor2.
		if (mStepColor > 0) {
			if (id % (mStepColor + 1) != 0) {
				txt.setTextColor(mDrumTextColor2);
			}
			else {
				txt.setTextColor(mDrumTextColor);
			}
		}
		else {
			txt.setTextColor(mDrumTextColor);
		}
		txt.setTextSize(mTextSize);
		txt.setGravity(Gravity.CENTER);
		txt.setText(text);
		txt.setId(id);
		txt.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		txt.setShadowLayer(2, 0, 2, Color.WHITE);
		
		// Every cell, blank or not, is exactly one scaled cell high, which the snap arithmetic
		// relies on.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int)(mLayoutHeight * getDisplayScale(getContext())));
		layout.addView(txt, params);
	}

	/**
	 * カラードラム１列分のカバーを作成
	 * @return カバーのリニアレイアウト
	 */
	private LinearLayout createCover() {
		LinearLayout layout = new LinearLayout(getContext()) {
			private Paint paint = new Paint();
			private Bitmap shade;
			protected void onDraw(Canvas canvas) {
				if(getWidth() <= 0 || getHeight() <= 0) {
					return;
				}
				// Built once per cover at its first laid-out size and reused afterwards.
				if(shade == null) {
					float scale = getDisplayScale(getContext());

					shade = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					
					Canvas c = new Canvas(shade);
					Paint stroke = new Paint();
					stroke.setColor(Color.DKGRAY);
					stroke.setStrokeWidth(6);
					stroke.setStyle(Paint.Style.STROKE);
					stroke.setAlpha(120);

					// 左枠線
					c.drawLine(3, 3, 3, shade.getHeight() - 3, stroke);
					// Rotating 180 degrees about the centre makes the same line call land on the
					// right edge.
					c.rotate(180f, shade.getWidth() / 2, shade.getHeight() / 2);
					// 右枠線
					c.drawLine(3, 3, 3, shade.getHeight() - 3, stroke);

					// Shadow depth; with the defaults, integer division gives 225 / 2 - 50 / 4 =
					// 112 - 12 = 100 units.
					float sh_len = (mHeight / 2 - mLayoutHeight / 4) * scale;
					float[] hsv = new float[3];
					float[] sh_hsv = new float[3];
					
					Color.colorToHSV(mDrumColor, hsv);
					Color.colorToHSV(mDrumColor, sh_hsv);
					sh_hsv[2] = 0;
					// Fades from the drum colour at zero brightness, opaque, to the drum colour
					// fully transparent.
					Shader s = new LinearGradient(0, 0, 0, sh_len, Color.HSVToColor(255, sh_hsv), Color.HSVToColor(0, hsv), TileMode.CLAMP);
					paint.setShader(s);
					
					// 上影
					c.drawRect(0, 0, shade.getWidth(), sh_len, paint);
					// The first rect was drawn under the earlier rotation and so landed at the
					// bottom; this rotation restores the canvas, so the next rect lands at the
					// top.
					c.rotate(180f, shade.getWidth() / 2, shade.getHeight() / 2);
					// 下影
					c.drawRect(0, 0, shade.getWidth(), sh_len, paint);
				}
				canvas.drawBitmap(shade, 0, 0, paint);
			}
		};
		layout.setWillNotDraw(false);
		return layout;
	}
	
	private void drawLens(View view, Canvas canvas) {
		
		
		if(mLensBitmap == null && view.getWidth() > 0 && view.getHeight() > 0) {
			
			// Width is the sum of all scaled row widths. Height is the scaled row height plus 6 px
			// for the two border lines.
			mLensBitmap = Bitmap.createBitmap(mLensWidth, (int)(mLayoutHeight * getDisplayScale(getContext())) + 6, Bitmap.Config.ARGB_8888);
			
			Canvas c = new Canvas(mLensBitmap);
			
			Paint paint = new Paint();
			
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setAlpha(120);

			// 上枠線
			c.drawLine(0, 1, mLensBitmap.getWidth(), 1, paint);
			// 下枠線
			c.drawLine(0, mLensBitmap.getHeight()-1, mLensBitmap.getWidth(), mLensBitmap.getHeight()-1, paint);
			
			float[] hsv = new float[3];
			Color.colorToHSV(mDrumLensColor, hsv);
			int dcol = Color.HSVToColor(hsv);
			
			Shader s = new LinearGradient(0, 0, 0, mLensBitmap.getHeight() -1 , mDrumLensColor, dcol, TileMode.CLAMP);
			paint.setShader(s);
			paint.setStyle(Paint.Style.FILL);
			
			// 中央領域を色付け
			c.drawRect(0, 1, mLensBitmap.getWidth(), mLensBitmap.getHeight() -1, paint);
			
			// Reuses hsv as a light grey fading from opaque to half alpha over the top half, as a
			// highlight.
			hsv[0] = 0;
			hsv[1] = 0;
			hsv[2] = 0.8f;

			int wh0 = Color.HSVToColor(255, hsv);
			int wh1 = Color.HSVToColor(128, hsv);
			
			Shader s1 = new LinearGradient(0, 0, 0, mLensBitmap.getHeight()/2, wh0, wh1, TileMode.CLAMP);
			paint.setShader(s1);
			
			// 中央領域上半分に微妙なハイライトを挿入
			c.drawRect(0, 1, mLensBitmap.getWidth(), mLensBitmap.getHeight()/2, paint);
		}

		if(mLensBitmap != null) {
			// Centres the lens on mLensWidth horizontally and on the view vertically, which covers
			// the centre slot of a 4.5-cell drum.
			canvas.drawBitmap(mLensBitmap, view.getWidth()/2 - mLensWidth/2, view.getHeight()/2 - mLensBitmap.getHeight()/2, null);
		}
		
		view.setWillNotDraw(false);
	}

	/**
	 * Requires addRow to have been called, since mScrollView starts null and clearRow empties it.
	 */
	public void setPosition(int pos) {

		mScrollView.setPosition(pos);
		invalidate();
	}
	
	public int getPosition() {
		return (mScrollView != null) ? mScrollView.getItemPosition() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Forces the scaled drum height while keeping the parent's mode, e.g. 225 * 2 = 450 px at
		// scaledDensity 2.
		int height = (int)(mHeight * getDisplayScale(getContext()));
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));

		super.onMeasure(widthMeasureSpec, h);

	}
	
	public static float getDisplayScale(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    
	    return dm.scaledDensity;
	}

	public static int getHSVtoInt(float h, float s, float v, float a) {
		float hsv[] = {h, s, v};
		return Color.HSVToColor((int)a, hsv);
	}
}
