/*
 * Builds an image-above-text button in code from XML attributes and drives its pressed look by
 * hand. init reads the attributes, and only when attributes are given does createViews add the
 * image and the label. Without attributes the button has no child views, so methods that touch
 * mainImage or textView need one of the attribute constructors. onTouchEvent swaps the image and
 * text colour on press and restores them on release or cancel. The setters change sources,
 * colours, rotation and enabled state afterwards.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.Styleables;
import com.solvodor.duview.app.FontCache;
import com.solvodor.duview.utils.DebugLog;

public class MvpCustomImgButton extends RelativeLayout {

    /**
     * Drawable resource ids; a pressedImgSrc of 0 means a press dims the main image instead of
     * swapping it.
     */
    private int mainImageSrc = 0, pressedImgSrc =0;
    private int textColor = 0;
    private int pressedTextColor = 0;

    ImageView mainImage;
    ImageView touchImage;
    TextView textView;
    private boolean rotateOnTouch = false;
    private int textVisibility = View.VISIBLE;
    private boolean changeTextColorOnPress = true;
    private float imageWidth = 0;
    private float imageHeight = 0;
    private float textSize = 0;
    private String text;
    private boolean buttonEnabled = true;
    /**
     * Id given to the main image; the label's layout rules refer to it, so the id and those rules
     * must change together.
     */
    private int imageId = R.id.mvp_custom_image_btn_main_image;


    public MvpCustomImgButton(Context context) {
        super(context);
        text = "";
        init(context, null);
    }

    public MvpCustomImgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = "";
        init(context, attrs);
    }

    public MvpCustomImgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text = "";
        init(context, attrs);
    }

    public MvpCustomImgButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        text = "";
        init(context, attrs);
    }

    public ImageView getMainImage() {
        return mainImage;
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    protected void init (Context context, AttributeSet attrs) {
        if (attrs!=null) {
            DebugLog.logDebug("MvpCustomImgButton", "::init we have attribute. Will get info from them");
            // Attributes are read by index within the MvpCustomImgButton styleable, so the indices
            // must match that styleable's declared order.
            TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.MvpCustomImgButton);
            mainImageSrc = ta.getResourceId(0, 0);
            pressedImgSrc = ta.getResourceId(2, 0);
            rotateOnTouch = ta.getBoolean(1, false);
            textColor = ta.getColor(5, ContextCompat.getColor(context, R.color.colorPrimary));
            pressedTextColor = ta.getColor(3, ContextCompat.getColor(context, R.color.regular_du_color_dark_transp));
            // getString returns null when the attribute is absent, and that null is what the label
            // then receives.
            text = ta.getString(4);
            textVisibility = ta.getInt(6, View.VISIBLE);
            ta.recycle();
            // Image and text sizes come from dimension resources, not from the attributes.
            imageWidth = context.getResources().getDimension(R.dimen.custom_button_img_width);
            imageHeight = context.getResources().getDimension(R.dimen.custom_button_img_height);
            textSize = context.getResources().getDimension(R.dimen.custom_button_txt_size);

            createViews();
        }
        else {
            DebugLog.logDebug("MvpCustomImgButton", "::init not attributes passed. will not draw anithing");
        }
    }

    private void createViews () {
        // The same params object is given to both image views, so both sit at the top centre.
        LayoutParams params = new LayoutParams((int)imageWidth, (int)imageHeight);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        mainImage = new ImageView(getContext());
        mainImage.setImageResource(mainImageSrc);
        mainImage.setLayoutParams(params);
        mainImage.setId(imageId);

        touchImage = new ImageView(getContext());
        touchImage.setImageResource(pressedImgSrc);
        touchImage.setLayoutParams(params);
        touchImage.setId(R.id.mvp_custom_image_btn_touch_image);

        textView = new TextView(getContext());
        // The label gets fresh params that place it below the image by its id, which is why the
        // image id is set first.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, imageId);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, imageId);
        textView.setLayoutParams(params);
        textView.setTextColor(textColor);
        textView.setText(text);
        textView.setId(R.id.mvp_custom_image_btn_main_text);
        textView.setLines(1);
        Typeface font = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", getContext());
        textView.setTypeface(font);
        textView.setVisibility(textVisibility);

        // Only the main image and the label are added as children.
        addView(mainImage);
        addView(textView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button still consumes every event, so nothing behind it receives the touch.
        if (!buttonEnabled)	return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionDown();
                return true;

            case MotionEvent.ACTION_UP:
                // The click fires before the release visuals are restored; with rotateOnTouch,
                // each release turns the image a further 180 degrees.
                performClick();
                if (rotateOnTouch) mainImage.setRotation(mainImage.getRotation() + 180);
            // ACTION_UP falls through to here, so both release and cancel restore the normal image
            // and text colour.
            case MotionEvent.ACTION_CANCEL:
                actionUp();
        }
        return(true);
    }

    private void actionUp () {
        DebugLog.logDebug("MvpCustomImgButton", "::actionUp");
        // Undoes whichever press effect actionDown applied: full alpha when there is no pressed
        // image, otherwise the main source.
        if(pressedImgSrc == 0) mainImage.setImageAlpha(255);
        else mainImage.setImageResource(mainImageSrc);
        textView.setTextColor(textColor);
    }

    private void actionDown () {
        DebugLog.logDebug("MvpCustomImgButton", "::actionDown");
        // Alpha 100 out of 255 dims the image to about 39% when no pressed image is set.
        if(pressedImgSrc == 0) mainImage.setImageAlpha(100);
        else {
            mainImage.setImageResource(pressedImgSrc);
        }
        // Changing the text colour on press can be switched off, but release still resets the
        // colour to textColor.
        if (changeTextColorOnPress) textView.setTextColor(pressedTextColor);
    }

    public void setText (String text) {
        this.text = text;
        textView.setText(text);
    }

    public void setRotateImg (boolean defaultPosition) {
        // Sets an absolute rotation, so it also clears any turns added up by rotateOnTouch.
        if (defaultPosition) mainImage.setRotation(0);
        else mainImage.setRotation(180);
    }

    public void setmSelectedImgSrc(int mSelectedImgSrc) {
        // The value is only stored and takes effect on the next press.
        this.pressedImgSrc = mSelectedImgSrc;
    }

    public void setMainImageSrc(int mainImageSrc) {
        // The value is only stored; it shows on the next release when a pressed image is set, or
        // on resetMainImage.
        this.mainImageSrc = mainImageSrc;
    }

    public void setSelectedImgSrc (int mainImgRes) {
        this.mainImageSrc = mainImgRes;
        mainImage.setImageResource(mainImgRes);
    }

    public void setSelectedImgSrc (Drawable mainImgDr) {
        // The drawable is shown but not stored, so a later release with a pressed image, or
        // resetMainImage, brings back mainImageSrc.
        mainImage.setImageDrawable(mainImgDr);
    }

    public void resetMainImage () {
        mainImage.setImageResource(mainImageSrc);
    }

    public void setRequestedImageID(int imageID) {
        imageId = imageID;
        // Before the views exist, only the field changes and createViews uses it; afterwards the
        // label's params are rebuilt so that BELOW points at the new id.
        if(mainImage != null && textView != null) {
            mainImage.setId(imageID);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, imageID);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, imageID);
            textView.setLayoutParams(params);
        }

    }

    public void setTextColor (int textColor) {
        // Takes a colour resource id, not a colour value, and resolves it before use.
        this.textColor = getContext().getResources().getColor(textColor);
        textView.setTextColor(this.textColor);
    }

    public void setChangeTextColorOnPress(boolean changeTextColorOnPress) {
        this.changeTextColorOnPress = changeTextColorOnPress;
    }

    public void setButtonEnabled(boolean buttonEnabled) {
        this.buttonEnabled = buttonEnabled;
        if (buttonEnabled) {
            // Clearing the filter removes the tint applied while disabled; touches are blocked
            // separately through buttonEnabled in onTouchEvent.
            mainImage.setColorFilter(null);
        } else {
            mainImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.deactivate_btn_colour));
        }
    }
}
