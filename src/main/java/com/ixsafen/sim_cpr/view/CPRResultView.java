/*
 * Custom View that draws a result gauge: a green square with a white, green-tinted inner band, a
 * bordered oval at each end holding the low and high limit labels, and centred value and title
 * text. The constructor reads sizes, title and orientation from XML attributes, and init then
 * builds the paints. onSizeChanged derives all geometry from the view's height and caches it in
 * rectangles and text positions, which onDraw only paints. The setters just store strings and do
 * not invalidate, so new text appears on the next redraw.
 */
package com.ixsafen.sim_cpr.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ixsafen.sim_cpr.R;

public class CPRResultView extends View {

	/**
	 * onSizeChanged and onDraw compare against HORIZONTAL only, so any orientation value other
	 * than 0 gets the vertical layout.
	 */
	private static final int VERTICAL = 1;
	private static final int HORIZONTAL = 0;

	private Paint mOvalPaint, mOvalBackPaint, mRectTopAlphaPaint, mRectTopPaint, mRectBackPaint;
	private Paint mValueTextPaint, mTitleTextPaint;
	private Paint mTextPaint;
	private int mOrientation = 10;
	/**
	 * These defaults are overwritten by the constructor's attribute reads, which fall back to 10
	 * for the text sizes and to 0 (horizontal) for orientation.
	 */
	private int mLimitTextSize =10 ,mValueTextSize = 10, mTitleTextSize = 10;
	private int mBorderSize, mCircleBorderSize;
	private float mTitleTextX, mTitleTextY;
	private float mHiTextX, mHiTextY, mLowTextX, mLowTextY;
	private float mValueTextX, mValueTextY;

	private String mLowText = "100%";
	private String mHiText = "100%";
	private String mValueText = "100%";
	/**
	 * The initializer runs after super(), so getContext() is available; the constructor then
	 * replaces the title with the attribute, which is null when absent, and init restores this
	 * default.
	 */
	private String mTitleText = getContext().getString(R.string.result_value_ok);
	private RectF mOvalHiBackBounds = new RectF();
	private RectF mOvalLowBackBounds = new RectF();
	private RectF mOvalLowBounds = new RectF();
	private RectF mOvalHBounds = new RectF();
	private RectF mBackRectBounds = new RectF();
	private RectF mTopRectBounds = new RectF();
	private RectF mTopAlphaRectBounds = new RectF();

	public CPRResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// recycle sits in a finally block so the TypedArray is returned even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CPRResultView, 0, 0);

		try {
			mCircleBorderSize=a.getDimensionPixelSize(R.styleable.CPRResultView_circleBorderSize, 0);
			mBorderSize=a.getDimensionPixelSize(R.styleable.CPRResultView_borderSize, 0);
			mLimitTextSize=a.getDimensionPixelSize(R.styleable.CPRResultView_limitTextSize, 10);
			mValueTextSize=a.getDimensionPixelSize(R.styleable.CPRResultView_valueTextSize, 10);
			mTitleTextSize=a.getDimensionPixelSize(R.styleable.CPRResultView_titleTextSize, 10);
			mTitleText=a.getString(R.styleable.CPRResultView_titleText);
			mOrientation = a.getInteger(R.styleable.CPRResultView_orientation, 0);
		} finally {
			a.recycle();
		}
		init();
	}

	private void init()
	{
		if(mTitleText==null)
			mTitleText=getContext().getString(R.string.result_value_ok);
		mOvalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOvalPaint.setColor(getResources().getColor(R.color.colorPrimaryLight));

		mOvalBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOvalBackPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));

		mRectBackPaint = new Paint();
		mRectBackPaint.setColor(getResources().getColor(R.color.colorGreen));

		mRectTopPaint = new Paint();
		mRectTopPaint.setColor(Color.WHITE);

		mRectTopAlphaPaint = new Paint();
		mRectTopAlphaPaint.setColor(getResources().getColor(R.color.colorGreenAlpha));

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mLimitTextSize);
		mTextPaint.setColor(Color.WHITE);
		
		mValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mValueTextPaint.setTextAlign(Paint.Align.CENTER);
		mValueTextPaint.setTextSize(mValueTextSize);
		mValueTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mValueTextPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
		
		mTitleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTitleTextPaint.setTextAlign(Paint.Align.CENTER);
		mTitleTextPaint.setTextSize(mTitleTextSize);
		mTitleTextPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Width and height are each resolved against the parent's spec from the padding plus the
		// suggested minimum, with no content-based size.
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		final int w = resolveSizeAndState(minw, widthMeasureSpec, 1);

		int minh = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
		final int h = resolveSizeAndState(minh, heightMeasureSpec, 1);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		float x0=w/2f;
		float y0=h/2f;

		// Everything scales with half the height minus the top padding, and the width only sets
		// the centre. For example, h=400 with no padding gives csize=200, wh=50, rs=135, ws≈77,
		// hs=60 and wh2=15.
		float csize = (y0-getPaddingTop());
		float wh = csize/4f;

		float roval = csize/2f;
		float rs= (csize-wh)*0.9f;

		// The inner band is narrowed by mBorderSize along one axis, leaving green edges on two
		// sides of the square.
		float rst = rs-mBorderSize;

		float ws=rs/1.75f;
		float hs=rs/2.25f;
		float wh2=hs/4f;

		// Horizontal places tall ovals left and right of centre at x0±(rs+wh2), each hs wide and
		// 2·ws high; the vertical branch places wide ovals above and below. The back ovals are
		// grown by mCircleBorderSize on every side to form a ring.
		if(mOrientation == HORIZONTAL)
		{
			mOvalHiBackBounds = new RectF(x0+rs-hs/2.f+wh2-mCircleBorderSize,y0-ws-mCircleBorderSize,x0+rs+hs/2.f+wh2+mCircleBorderSize,y0+ws+mCircleBorderSize);
			mOvalLowBackBounds = new RectF(x0-rs-hs/2.f-wh2-mCircleBorderSize,y0-ws-mCircleBorderSize,x0-rs+hs/2.f-wh2+mCircleBorderSize,y0+ws+mCircleBorderSize);
			mOvalLowBounds = new RectF(x0-rs-hs/2.f-wh2,y0-ws,x0-rs+hs/2.f-wh2,y0+ws);
			mOvalHBounds = new RectF(x0+rs-hs/2.f+wh2,y0-ws,x0+rs+hs/2.f+wh2,y0+ws);
			// Each label is shifted a third of the limit text size toward the centre before it is
			// rotated about that point in onDraw.
			mLowTextX=x0-rs-wh2+mLimitTextSize/3.f;
			mLowTextY=y0;
			mHiTextX=x0+rs+wh2-mLimitTextSize/3.f;
			mHiTextY=y0;
			// The white and translucent rectangles share bounds, so drawing the translucent green
			// over white tints the band.
			mTopRectBounds=new RectF(x0-rst,y0-rs,x0+rst,y0+rs);
			mTopAlphaRectBounds=new RectF(x0-rst,y0-rs,x0+rst,y0+rs);
		}
		else
		{
			mOvalHiBackBounds = new RectF(x0-ws-mCircleBorderSize,y0+rs-hs/2.f+wh2-mCircleBorderSize,x0+ws+mCircleBorderSize,y0+rs+hs/2.f+wh2+mCircleBorderSize);
			mOvalLowBackBounds = new RectF(x0-ws-mCircleBorderSize,y0-rs-hs/2.f-wh2-mCircleBorderSize,x0+ws+mCircleBorderSize,y0-rs+hs/2.f-wh2+mCircleBorderSize);
			mOvalLowBounds = new RectF(x0-ws,y0-rs-hs/2.f-wh2,x0+ws,y0-rs+hs/2.f-wh2);
			mOvalHBounds = new RectF(x0-ws,y0+rs-hs/2.f+wh2,x0+ws,y0+rs+hs/2.f+wh2);
			mLowTextX=x0;
			// Text is drawn above its baseline, so moving the baseline down a third of the text
			// size brings the glyphs near the oval's centre.
			mLowTextY=y0-rs+mLimitTextSize/3.f-wh2;
			mHiTextX=x0;
			mHiTextY=y0+rs+mLimitTextSize/3.f+wh2;
			mTopRectBounds=new RectF(x0-rs,y0-rst,x0+rs,y0+rst);
			mTopAlphaRectBounds=new RectF(x0-rs,y0-rst,x0+rs,y0+rst);
		}
		mValueTextX=x0;
		mValueTextY=y0;

		mTitleTextX=x0;
		// The value's baseline sits at the centre, and the title is placed 1.5 title text sizes
		// below it.
		mTitleTextY=y0+mTitleTextSize*1.5f;

		// The green back square has a side of 2·rs around the centre and frames the band and
		// ovals.
		mBackRectBounds
			= new RectF(x0-rs,y0-rs,x0+rs,y0+rs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Later draws cover earlier ones: square, then band, then each dark ring oval before its
		// lighter inner oval.
		canvas.drawRect(mBackRectBounds, mRectBackPaint);

		canvas.drawRect(mTopRectBounds, mRectTopPaint);
		canvas.drawRect(mTopAlphaRectBounds, mRectTopAlphaPaint);

		canvas.drawOval(mOvalLowBackBounds, mOvalBackPaint);
		canvas.drawOval(mOvalLowBounds, mOvalPaint);
		canvas.drawOval(mOvalHiBackBounds, mOvalBackPaint);
		canvas.drawOval(mOvalHBounds, mOvalPaint);

		if(mOrientation==HORIZONTAL) {
			// save and restore confine each rotation to its own label, so the later text draws
			// unrotated.
			canvas.save();
			canvas.rotate(-90, mLowTextX, mLowTextY);
			canvas.drawText(getLowText(), mLowTextX, mLowTextY, mTextPaint);
			canvas.restore();

			canvas.save();
			canvas.rotate(90, mHiTextX, mHiTextY);
			canvas.drawText(getHiText(), mHiTextX, mHiTextY, mTextPaint);
			canvas.restore();
		}
		else
		{
			canvas.drawText(getLowText(),mLowTextX,mLowTextY,mTextPaint);
			canvas.drawText(getHiText(),mHiTextX,mHiTextY,mTextPaint);
		}

		// The value and title are drawn last so nothing covers them; their paints centre them
		// horizontally.
		canvas.drawText(getValueText(),mValueTextX,mValueTextY,mValueTextPaint);

		canvas.drawText(getTitleText(),mTitleTextX,mTitleTextY,mTitleTextPaint);
	}

	public String getLowText() {
		return mLowText;
	}

	public void setLowText(String lowText) {
		mLowText = lowText;
	}

	public String getHiText() {
		return mHiText;
	}

	public void setHiText(String hiText) {
		mHiText = hiText;
	}

	public String getValueText() {
		return mValueText;
	}

	public void setValueText(String valueText) {
		mValueText = valueText;
	}

	public String getTitleText() {
		return mTitleText;
	}

	public void setTitleText(String titleText) {
		mTitleText = titleText;
	}
}
