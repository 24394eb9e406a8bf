/*
 * Builds a labelled 0–100 slider for one ProfileData category, with eleven evenly spaced tick
 * marks under the track and a number label that follows the thumb. setCategoryData loads the
 * category's display count into the seek bar. After that, each progress change writes the new
 * value back as the category's override count and moves the label. When the category then reports
 * an override other than -1, it also tells a weakly held ProgressListener. The seek bar listeners
 * are set only while the view is attached, and the enabled flag decides whether touches reach the
 * seek bar.
 */
package com.solvodor.duview.ui.recommendations.details;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.ui.recommendations.state.ProfileData;

import java.lang.ref.WeakReference;

public class CategorySlider extends LinearLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private TextView categoryNameView;
    private AppCompatSeekBar seekBar;
    private ProfileData.Category categoryData;
    private RelativeLayout intervalsLayout;
    private TextView selectedValueView;
    /**
     * Own enabled flag, read by isEnabled, onTouch and updateColors; the Android enabled state of
     * the view is handled separately in setEnabled.
     */
    private boolean enabled = false;
    /**
     * Index supplied by the owner through setPositionInList; stays -1 until set.
     */
    private int positionInList = -1;


    public interface ProgressListener {
        void onSliderChanged(CategorySlider slider, int sliderProgress, boolean fromUser);
    }

    /**
     * Held weakly, so the slider does not keep its listener alive; the caller must keep its own
     * reference or callbacks stop once the listener is collected. Starts empty so get() returns
     * null before any listener is set.
     */
    private WeakReference<ProgressListener> progressListener = new WeakReference<>(null);

    public CategorySlider(Context context) {
        super(context);
        initViews();
    }

    public CategorySlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CategorySlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews() {
        // Inflating with this as root adds the layout's children directly to this LinearLayout, so
        // the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.recommended_category_slider, this);
        categoryNameView = (TextView) findViewById(R.id.recommendation_category_name);
        seekBar = (AppCompatSeekBar) findViewById(R.id.recommendation_category_seekbar);
        selectedValueView = (TextView) findViewById(R.id.recommendation_category_selected_value);
        intervalsLayout = (RelativeLayout) findViewById(R.id.recommendation_category_intervals);
        // Range 0–100 matches the eleven ticks from addIntervals, one tick every 10 units.
        seekBar.setMax(100);
        addIntervals();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and cleared on detach, so setProgress calls made before attaching
        // fire no callbacks, and a detached slider does not write to its category.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setOnTouchListener(null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);

        // Tick positions depend on the seek bar's measured width, so they are recomputed only when
        // the layout bounds change.
        if(changed){
            positionIntervals();
        }
    }

    private void positionIntervals() {
        // Track width divided by the gaps between ticks: with 11 ticks, a 520 px seek bar and 10
        // px padding on each side, (520 − 20) / 10 = 50 px, so tick i is centred at 10 + 50·i.
        float defaultSpacing = ((seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / (intervalsLayout.getChildCount() - 1.0F));
        float leftMargin = seekBar.getPaddingLeft();
        for (int i = 0; i < intervalsLayout.getChildCount(); i++) {
            View view = intervalsLayout.getChildAt(i);
            // Subtracting half the tick's width centres the tick on its track position instead of
            // starting it there.
            float translationX = leftMargin - view.getWidth() / 2.0F;
            view.setX(translationX);
            leftMargin += defaultSpacing;
        }
    }

    private void addIntervals() {
        // Guard keeps repeated calls from adding a second set of ticks.
        if (intervalsLayout.getChildCount() <= 0) {
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());
            int intervalColor = getContext().getResources().getColor(R.color.recommended_category_slider_interval_background);
            for (int i = 0; i <= 10; i++) {
                View view = createIntervalView(width, intervalColor);
                intervalsLayout.addView(view);
            }
        }
    }

    private View createIntervalView(int width, int color) {
        View ruler = new View(getContext());
        ruler.setId(View.generateViewId());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        ruler.setBackgroundColor(color);
        ruler.setLayoutParams(params);
        return ruler;
    }

    public void setCategoryData(ProfileData.Category category) {
        categoryData = category;
        // This setProgress may run before the seek bar listener is set, so the label is refreshed
        // explicitly below rather than through onProgressChanged.
        seekBar.setProgress(categoryData.getCountDisplay());
        categoryNameView.setText(categoryData.getName());
        updateSelectedValue();
    }

    private void updateSelectedValue() {
        String query = String.valueOf(categoryData.getCountDisplay());
        selectedValueView.setText(query);
        // Before the first layout the thumb bounds are not usable, so the label is hidden and the
        // update is reposted to the view's queue until the seek bar has a width.
        if (seekBar.getWidth() == 0) {
            selectedValueView.setVisibility(View.INVISIBLE);
            post(new Runnable() {
                @Override
                public void run() {
                    updateSelectedValue();
                }
            });
        } else {
            positionSelectedValue(query);
            if (selectedValueView.getVisibility() == View.INVISIBLE) {
                selectedValueView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void positionSelectedValue(String query) {
        // Thumb bounds are in the seek bar's coordinates and are used directly as an x position in
        // this layout.
        Rect thumbBounds = seekBar.getThumb().getBounds();
        float thumbCenterX = thumbBounds.exactCenterX();
        float width = selectedValueView.getPaint().measureText(query);
        // Multi-digit labels shift left by a quarter of their width: a thumb centre of 300 and a
        // text width of 20 give 295. If this layout is 310 wide, 310 − (295 + 20) = −5, so the
        // label moves to 290 and stays inside.
        if (query.length() > 1) {
            thumbCenterX -= width / 4.0F;
        }
        float rightOverflow = getWidth() - (thumbCenterX + width);
        if (rightOverflow < 0) {
            thumbCenterX -= Math.abs(rightOverflow);
        }
        selectedValueView.setX(thumbCenterX);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Super and the seek bar are always enabled. The disabled state lives only in the flag,
        // which onTouch uses to swallow touches and updateColors uses for the tint.
        super.setEnabled(true);
        seekBar.setEnabled(true);
        this.enabled = enabled;
        updateColors();
    }

    private void updateColors() {
        // SRC_IN tints both the progress drawable and the thumb with one colour while keeping
        // their shapes.
        int colorId = isEnabled() ? R.color.colorPrimary : R.color.magenta;
        int color = getContext().getResources().getColor(colorId);
        selectedValueView.setTextColor(color);
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setSeekBarProgressListener(ProgressListener listener) {
        this.progressListener = new WeakReference<>(listener);
    }

    // Swallow touches on the seek bar while the slider is disabled
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return !enabled;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change, from the user or from code, is written into the category before the label
        // and the listener see it.
        categoryData.setOverrideCount(progress);
        updateSelectedValue();
        // The listener is called only if the category reports an override other than -1 after the
        // write and the weakly held listener still exists.
        if (categoryData.getOverrideCount() != -1) {
            ProgressListener presenter = progressListener.get();
            if (presenter != null) {
                presenter.onSliderChanged(this, progress, fromUser);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public int getPositionInList() {
        return positionInList;
    }

    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }


}
