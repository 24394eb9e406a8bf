/*
 * Draws one program cell of the listings grid: a background rectangle, an optional two-part time
 * marker along the bottom, the program title and its start–end time line. The constructor reads
 * paints and dimensions from resources once, through readAttributes and loadResources, and every
 * draw reuses them. onSizeChanged computes the padded bounds that onDraw hands to drawContent, so
 * a size change must come before the first draw. The owning list sets the program with setProgram
 * and the selection with setSelected. drawContent asks EpgChannelsList.getProgramOffset where the
 * marker goes, and -1 means no marker.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

//****************************************************************************
//	EpgProgram (view)
//

// A single program cell in the listings grid: draws the program title,
// its schedule and the time marker.

public class EpgProgram extends LinearLayout {
  public static boolean debugEnabled = DebugLog.featureFlags;

  /**
   * Inner drawing area, which is the view size minus padding; it is null until the first
   * onSizeChanged.
   */
  private RectF bounds;

  // Configuration.
  public Paint selectedPaint              = null;
  /**
   * Fill used behind a cell with no program; a cell with a program is drawn with selectedPaint
   * instead.
   */
  public Paint backgroundPaint;
  /**
   * Fills the marker part to the right of the offset.
   */
  public Paint fillStrokePaint;
  /**
   * Outlines the marker part to the left of the offset.
   */
  public Paint strokePaint;
  /**
   * Bold title text; its size is titleHeight, and drawContent resets its color on every draw.
   */
  public TextPaint titlePaint;
  /**
   * Italic start–end line whose size is scheduleHeight.
   */
  public TextPaint schedulePaint;

  public int scheduleColor;
  public int titleColor;

  // Dimensions.
  public int selectedBarHeight            = 0;
  /**
   * Text sizes in pixels, truncated from resource dimensions.
   */
  public int titleHeight                  = 0;
  public int scheduleHeight               = 0;
  public int timelineBumpWidth;

  // Positions.
  public int titleY                       = 0;
  /**
   * Left edge and baselines of the two text lines, in canvas pixels.
   */
  public int titleX                       = 0;
  public int scheduleY                    = 0;

  // State.
  public boolean selected                 = false;
  /**
   * Program drawn by this cell; null makes the cell show the default label.
   */
  private ProgramInfo program             = null;

  //----------------------------------------------------------------------------
  //	EpgProgram::EpgProgram
  //

  public EpgProgram(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Resources are loaded here, before any draw, because drawContent uses the paints directly.
    this.readAttributes(attrs);
    // Enable onDraw for this layout.
    this.setWillNotDraw(false);
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::readAttributes
  //

  private void readAttributes(AttributeSet attrs) {
    // attrs is not read; only the resources are loaded.
    this.loadResources(this.getResources());
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::loadResources
  //

  public void loadResources(Resources r) {
    // selectedPaint acts as the loaded flag, so a repeated call keeps the first paints and
    // dimensions.
    if (this.selectedPaint == null) {
      // getDimension returns pixels as a float, and the int cast drops the fraction, so 13.5
      // becomes 13.
      this.selectedBarHeight =
          (int)r.getDimension(R.dimen.epg_selected_barHeight);
      this.titleHeight = (int)r.getDimension(R.dimen.epg_program_titleHeight);
      this.scheduleHeight =
          (int)r.getDimension(R.dimen.epg_program_scheduleHeight);
      this.timelineBumpWidth =
          (int)r.getDimension(R.dimen.epg_timeline_bump_width);
      this.titleX = (int)r.getDimension(R.dimen.epg_program_title_X);
      this.titleY = (int)r.getDimension(R.dimen.epg_program_title_Y);
      this.scheduleY = (int)r.getDimension(R.dimen.epg_program_schedule_Y);
      this.titleColor = ContextCompat.getColor(this.getContext(), R.color.primary_vs_lightGray);  // not the background
      this.scheduleColor = ContextCompat.getColor(this.getContext(), R.color.primary_vs_lightGray);  // not the background

      this.selectedPaint = new Paint();
      this.selectedPaint.setStyle(Paint.Style.FILL);
      this.selectedPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.background));

      this.backgroundPaint = new Paint();
      this.backgroundPaint.setStyle(Paint.Style.FILL);
      this.backgroundPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.background));

      this.strokePaint = new Paint();
      this.strokePaint.setStyle(Paint.Style.STROKE);
      this.strokePaint.setStrokeWidth(3.0f);
      this.strokePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.progress_epg_stroke));

      this.fillStrokePaint = new Paint();
      this.fillStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
      this.fillStrokePaint.setStrokeWidth(3.0f);
      this.fillStrokePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.progress_epg_fill_stroke));

      this.titlePaint = new TextPaint();
      this.titlePaint.setAntiAlias(true);
      this.titlePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
      // The text size equals the title height dimension, so the title's font size comes straight
      // from that resource.
      this.titlePaint.setTextSize(this.titleHeight);
      this.titlePaint.setTypeface(ViewHelper.boldTypeface);
      this.titlePaint.setLinearText(true);
      this.titlePaint.setTextAlign(Paint.Align.LEFT);

      this.schedulePaint = new TextPaint();
      this.schedulePaint.setAntiAlias(true);
      this.schedulePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimaryDark));
      this.schedulePaint.setTextSize(this.scheduleHeight);
      this.schedulePaint.setTypeface(ViewHelper.italicTypeface);
      this.schedulePaint.setLinearText(true);
      this.schedulePaint.setTextAlign(Paint.Align.LEFT);
    }
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::onMeasure
  //

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The super call measures the children, then the width is replaced with a fixed 12 pixels
    // while the height is taken from the spec as given.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    this.setMeasuredDimension(
        12,
        height);
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::onSizeChanged
  //

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Bounds are rebuilt from padding on every size change; with 4 px padding on a 200x60 view
    // they span 4,4 to 196,56.
    this.bounds = new RectF(this.getPaddingLeft(), this.getPaddingTop(),
        this.getWidth() - this.getPaddingRight(),
        this.getHeight() - this.getPaddingBottom());
    super.onSizeChanged(w, h, oldw, oldh);
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::onDraw
  //

  @Override
  protected void onDraw(Canvas canvas) {
    // The cell is drawn before super.onDraw, so anything the base layout paints lands on top.
    this.drawContent(canvas, this.bounds);
    super.onDraw(canvas);
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::setSelected
  //

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
    // Schedules a redraw so the new selection state is painted.
    this.invalidate();
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::setProgram
  //

  public void setProgram(ProgramInfo program) {
    // No redraw is requested here; onItemChanged in EpgProgramsList calls setSelected right after
    // this, and setSelected invalidates the view.
    this.program = program;
  }

  //----------------------------------------------------------------------------
  //	EpgProgram::getProgram
  //

  public ProgramInfo getProgram() {
    return this.program;
  }

  //****************************************************************************
  //	Drawing support.
  //

  //----------------------------------------------------------------------------
  //	EpgProgram::drawContent
  //

  protected void drawContent(Canvas canvas, RectF bounds) {
    // Position of the marker inside this cell in pixels, or -1 for no marker.
    int offset = EpgChannelsList.getProgramOffset(this);
    boolean hasProgram = this.program != null;

    // Clipping to the padded bounds keeps the marker and long text off the padding.
    canvas.clipRect(bounds);

    // Draw the background.
    Paint background = hasProgram ? this.selectedPaint : this.backgroundPaint;
    if (this.selected) {
      // Selection does not change the drawing.
    }
    canvas.drawRect(bounds, background);

    // Draw the time marker when the program has an offset in this cell.
    if (offset != -1)
      this.drawTimeMarker(canvas, bounds, offset, EpgProgram.this.selectedBarHeight);

    this.titlePaint.setColor(hasProgram ? EpgProgram.this.titleColor : EpgProgram.this.scheduleColor);
    EpgProgram.this.schedulePaint.setColor(EpgProgram.this.scheduleColor);
    // Without a program the cell shows the default label and an empty schedule, and
    // drawEllipsizedText draws that empty schedule as "...".
    String title = ChannelSchedule.defaultLabel;
    String schedule = "";
    if (this.program != null) {
      // A program that lacks either its title or its id also falls back to the default label.
      if (this.program.getTitle() == null || this.program.getProgramId() == null)
        title = ChannelSchedule.defaultLabel;
      else
        title = this.program.getTitle();
      // Start and end go through the shared HH:mm format, giving text such as "20:15 - 21:00".
      schedule = String.format(
          "%s - %s",
          AppUtils.formatTime(this.program.getPublishedStart(), EpgProgramsList.timeFormat),
          AppUtils.formatTime(this.program.getPublishedEnd(), EpgProgramsList.timeFormat));
    }
    // Both lines start at titleX; only their baselines differ.
    this.drawEllipsizedText(title, canvas, this.titleX, this.titleY, this.titlePaint);
    this.drawEllipsizedText(schedule, canvas, this.titleX, this.scheduleY, this.schedulePaint);
  }

  /**
   * Shortens the text with a trailing ellipsis to fit the canvas width less 10 px, then draws it
   * at x,y; on a 300 px canvas the limit is 290 px, and x is not subtracted from it.
   */
  private void drawEllipsizedText(String text, Canvas c, float x, float y, TextPaint paint) {
    int ELLIPSIS_PADDING = 10;
    CharSequence ellipsized = TextUtils.ellipsize(
        text, paint,
        c.getWidth() - ELLIPSIS_PADDING,
        TextUtils.TruncateAt.END);
    // An empty result, as with the empty schedule string, is replaced by "..." so the line is
    // never blank.
    if (ellipsized.length() == 0)
      ellipsized = "...";
    c.drawText(ellipsized, 0, ellipsized.length(), x, y, paint);
  }

  /**
   * Splits the bounds at offset, outlining the left part with strokePaint and filling the rest
   * with fillStrokePaint; with bounds 0 to 200 and offset 50, the outline spans 0 to 50 and the
   * fill spans 50 to 200. A nonzero barHeight limits both parts to a bottom band whose height is
   * selectedBarHeight, so the parameter only switches the band on.
   */
  public void drawTimeMarker(Canvas canvas, RectF bounds, int offset, int barHeight) {
    if (offset != -1) {
      RectF rectTop = new RectF(bounds);
      RectF rectBottom = new RectF(bounds);
      rectBottom.left += offset;
      rectTop.right = rectBottom.left;
      if (barHeight != 0) {
        rectTop.top = rectTop.bottom - this.selectedBarHeight;
        rectBottom.top = rectBottom.bottom - this.selectedBarHeight;
      }
      canvas.drawRect(rectTop, this.strokePaint);
      canvas.drawRect(rectBottom, this.fillStrokePaint);
    }
  }
}
