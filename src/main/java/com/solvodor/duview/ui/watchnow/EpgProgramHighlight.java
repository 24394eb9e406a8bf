/*
 * Draws a program cell variant whose paints and marker height are static fields, shared by every
 * instance and created by initPaints. As in EpgProgram, onSizeChanged computes the padded bounds
 * that onDraw uses, and drawContent paints a background and then, unless
 * EpgChannelsList.getProgramOffset returns -1, a time marker. A selected cell is filled with
 * fillPaint, and its marker covers the full height instead of a bottom band.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.LinearLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.utils.DebugLog;

//****************************************************************************
//	EpgProgramHighlight (view)
//

public class EpgProgramHighlight extends LinearLayout {
  public static boolean debugEnabled = DebugLog.featureFlags;

  /**
   * Padded drawing area, null until the first onSizeChanged.
   */
  private RectF bounds;

  // Configuration.
  public static Paint sharedBackgroundPaint = null;
  /**
   * Background for cells without a program; sharedBackgroundPaint is chosen for cells with one.
   */
  public static Paint backgroundPaint;
  public static Paint fillPaint;
  public static Paint strokePaint;
  /**
   * Height in pixels of the bottom marker band drawn in unselected cells.
   */
  public static int markerHeight = 0;

  // State.
  public boolean selected;
  private ProgramInfo program;

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::initPaints
  //

  public static void initPaints(Resources r) {
    if (EpgProgramHighlight.sharedBackgroundPaint == null) {
      EpgProgramHighlight.strokePaint = new Paint();
      EpgProgramHighlight.strokePaint.setStyle(Paint.Style.STROKE);
      EpgProgramHighlight.strokePaint.setStrokeWidth(4.0f);
      // Both paints use a 4 px stroke and take their colors from the passed resources.
      EpgProgramHighlight.strokePaint.setColor(r.getColor(R.color.left_progress_onnow));

      EpgProgramHighlight.fillPaint = new Paint();
      EpgProgramHighlight.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      EpgProgramHighlight.fillPaint.setStrokeWidth(4.0f);
      EpgProgramHighlight.fillPaint.setColor(r.getColor(R.color.colorPrimary));
    }
  }

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::EpgProgramHighlight

  protected EpgProgramHighlight() {
    super(null);
  }

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::onMeasure
  //

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // The height comes from the spec, and the width is fixed at 12 pixels after the super call has
    // measured the children.
    this.setMeasuredDimension(
        12,
        height);
  }

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::onSizeChanged
  //

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    // Recomputed on every size change so the padding is always excluded.
    this.bounds = new RectF(this.getPaddingLeft(), this.getPaddingTop(),
        this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());
    super.onSizeChanged(w, h, oldW, oldH);
  }

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::onDraw
  //

  @Override
  protected void onDraw(Canvas canvas) {
    // The cell is drawn first, so the base layout paints over it.
    this.drawContent(canvas, this.bounds);
    super.onDraw(canvas);
  }

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::setSelected
  //

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
    // Schedules a redraw that shows the new selection.
    this.invalidate();
  }

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::setProgram
  //

  public void setProgram(ProgramInfo program) {
    // Setting the program requests no redraw.
    this.program = program;
  }

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::getProgram
  //

  public ProgramInfo getProgram() {
    return this.program;
  }

  //****************************************************************************
  //	Drawing support.
  //

  //----------------------------------------------------------------------------
  //	EpgProgramHighlight::drawContent
  //

  protected void drawContent(Canvas canvas, RectF bounds) {
    // Marker position in pixels, or -1 when no marker is drawn.
    int offset = EpgChannelsList.getProgramOffset(this);
    boolean hasProgram = this.program != null;

    // Keeps the background and marker inside the padded area.
    canvas.clipRect(bounds);

    // Draw the background.
    Paint background = hasProgram ?
        EpgProgramHighlight.sharedBackgroundPaint :
        EpgProgramHighlight.backgroundPaint;
    // A selected cell is filled with fillPaint, the same paint as the filled marker part.
    canvas.drawRect(bounds, this.selected ? EpgProgramHighlight.fillPaint : background);

    // Draw the time marker when the program has an offset in this cell.
    if (offset != -1) {
      // A selected cell passes 0 so the marker spans the full height; otherwise the band is
      // markerHeight tall.
      this.drawTimeMarker(canvas, bounds, offset, this.selected ? 0 : EpgProgramHighlight.markerHeight);
    }
  }

  /**
   * Same split as EpgProgram.drawTimeMarker but with the static paints; with offset 30 on bounds 0
   * to 120, the outline covers 0 to 30 and the fill 30 to 120, and any nonzero barHeight uses
   * markerHeight as the band height.
   */
  public static void drawTimeMarker(Canvas canvas, RectF bounds, int offset, int barHeight) {
    if (offset != -1) {
      RectF rectTop = new RectF(bounds);
      RectF rectBottom = new RectF(bounds);
      rectBottom.left += offset;
      rectTop.right = rectBottom.left;
      if (barHeight != 0) {
        rectTop.top = rectTop.bottom - EpgProgramHighlight.markerHeight;
        rectBottom.top = rectBottom.bottom - EpgProgramHighlight.markerHeight;
      }
      canvas.drawRect(rectTop, EpgProgramHighlight.strokePaint);
      canvas.drawRect(rectBottom, EpgProgramHighlight.fillPaint);
    }
  }
}
