/*
 * Draws one half-hour cell of the guide's hour bar: a label such as 13:00 or 13:30 at a fixed
 * spot, and a vertical tick at the left edge. setData gives the cell its half-hour index. onDraw
 * fills the padded area with a transparent background, then draws the label and the tick. The
 * label coordinates are static, so all cells share the values read by the most recently built one.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.utils.DebugLog;

import java.util.Calendar;

public class EpgHour extends LinearLayout  {

    public static boolean debugEnabled = DebugLog.featureFlags;

    public static boolean highlightCurrent = true;

    // Paints for drawing the hour marker
    private Paint backgroundPaint = null;
    private Paint linePaint;
    private Paint textPaint;
    private int textColor;
    private final RectF bounds = new RectF();


    private int hour = 0;
    private int halfHourIndex = 0;

    private static int labelY=0;
    private static  int labelX = 0;


    public EpgHour(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs);

        // LinearLayout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);
    }


    /**
     * backgroundPaint is null in every new instance, so the paints are built on each construction.
     */
    private void initPaints(AttributeSet attrs) {

        if (backgroundPaint == null) {
            Resources res = getResources();

            int textHeight = (int) res.getDimension(R.dimen.epg_hour_textHeight);
            labelX = (int) res.getDimension(R.dimen.epg_hour_X);
            labelY = (int) res.getDimension(R.dimen.epg_hour_Y);

            textColor = ContextCompat.getColor(getContext(),R.color.colorPrimary);
            textColor = ContextCompat.getColor(getContext(),R.color.epg_hour);

            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            linePaint.setStrokeWidth(10f);
            linePaint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));

            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(ContextCompat.getColor(getContext(),android.R.color.transparent ));

            textPaint = new Paint();
            textPaint.setAntiAlias(true);

            textPaint.setTextSize(textHeight);
            textPaint.setTypeface(ViewHelper.italicTypeface);

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is the size taken from the spec, whatever its mode.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() -getPaddingRight(),
                getHeight()-getPaddingBottom());

        drawHour(canvas, bounds);

        super.onDraw(canvas);
    }

    /**
     * The index counts half hours from the start of the strip. Example: 27 gives hour 13, half 1,
     * drawn as 13:30.
     */
    public void setData(int hourMinutes) {
        hour = hourMinutes/2;
        halfHourIndex = hourMinutes %2;
    }



    /**
     * Draw the hour label and the tick line next to it, based on the
     * rectangle provided.
     * @param canvas The canvas to draw on
     * @param area The area we're drawing in.
     */
    private void drawHour(Canvas canvas, RectF area) {

        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);


        int currentIndex = currentMinute/30;

        int hour = this.hour;
        int halfHour = this.halfHourIndex;
        if(highlightCurrent && currentHour== hour &&
                currentIndex == halfHour){
            // the current half hour gets no distinct styling
        }

        String text = "";
        // Hours above 24 wrap back by 24, so index 51 (hour 25) reads 1:30, while hour 24 stays
        // 24:00.
        if(hour >= 24){
            if(hour>24){
                hour-=24;
            }
        }
        text += hour +":";

        float offsetY = 0;
        float height = getResources().getDimension(R.dimen.epg_hourbar_height);
        // On the hour the tick runs the full bar height from the top; on the half hour it is half
        // as tall and starts halfway down.
        if(halfHour==0){
            text+="00";
        }else{
            text+="30";
            offsetY = getResources().getDimension(R.dimen.epg_hourbar_height)/2;
            height = getResources().getDimension(R.dimen.epg_hourbar_height)/2;
        }


        // Draw the background
        canvas.drawRect(area, backgroundPaint);
        // Draw the hour label
        textPaint.setColor(textColor);
        canvas.drawText(text, labelX, labelY, textPaint);

        // The tick sits at x = 0, the cell's left edge.
        canvas.drawLine(0,offsetY,0,offsetY+height,linePaint);




    }



}
