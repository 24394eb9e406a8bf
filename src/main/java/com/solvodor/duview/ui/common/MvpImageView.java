/*
 * Frame that holds an ImageView and shows a local URI, a resource, or a remote image loaded by
 * ImageCacheTask, with a placeholder drawn while loading. setData(String) picks the path. For an
 * http URL it records currentUrl and starts a task. onResult accepts only a result whose URL, with
 * %20 turned into spaces, matches currentUrl; it then stores the CachedImage and calls
 * updateImage. updateImage and setDefaultImage post their view changes to the main thread through
 * mainHandler. onAttachedToWindow calls updateImage, so a held image is shown again when the view
 * is reattached.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solvodor.duview.R;
import com.solvodor.duview.model.CachedImage;
import com.solvodor.duview.task.ImageCacheTask;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class MvpImageView extends FrameLayout implements ResultListener {
    public static boolean debugEnabled = DebugLog.debugLogging;
    public static final String TAG = MvpImageView.class.getSimpleName();
    public static boolean skipCache = false;
    public static boolean imageDebugEnabled = false;

    /**
     * Placeholder drawable of this instance. It is built from placeholderResId on first use, and
     * setDefaultImageResId clears it.
     */
    private Drawable defaultDrawable = null;
    /**
     * Twelve hours in milliseconds (43,200,000), passed to each ImageCacheTask.
     */
    public static long cacheDurationMillis = (1 * 60 * 60 * 12) *1000;

    /**
     * Only the value 1 makes setDefaultImage show the placeholder drawable. The two-argument
     * constructor reads it from the item_image_display attribute.
     */
    private int displayMode = 1;
    private ImageCacheTask imageTask = null;
    private CachedImage imageHolder = null;
    /**
     * An empty string means no remote image is expected. A non-empty value is the http URL whose
     * task result onResult will accept.
     */
    private String currentUrl = "";

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private int placeholderResId = R.drawable.du_placeholder;

    private ProgressBar progressBar = null;
    protected ImageView imageView = null;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * Stamped by setData and updateImage. onResult logs the time since the stamp and then sets it
     * back to 0.
     */
    public long lastUpdateTime = 0;

    ImageView overlayView = null;
    private Boolean showOverlay = false;

    public MvpImageView(Context context) {
        super(context);
        initViews(context, null);
    }

    public MvpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
        // Set display mode
        displayMode = attrs.getAttributeIntValue(null, "item_image_display", 1);
    }

    public MvpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    @Override
    protected void finalize() throws Throwable {
        if (debugEnabled) DebugLog.logDebugValue(TAG, this, "finalize");
        super.finalize();
    }

    public void initViews(Context context, AttributeSet attrs) {
        // The ImageView gets the frame's own attrs, so image attributes from the layout, such as
        // scaleType, apply to it.
        this.imageView = new ImageView(context, attrs);
        this.imageView.setId(0);
        this.imageView.setContentDescription("Mvp Image");
        // Kept because setDefaultImage switches to CENTER_INSIDE, and loaded images then have to
        // restore this scale type.
        this.scaleType = this.imageView.getScaleType(); // Save scale type for later
        addView(imageView);
    }

    public void enableOverlay() {
        this.showOverlay = true;
    }

    public void clearImage() {}

    @Override
    protected void onAttachedToWindow() {
        // Shows the held image again, if there is one, before the base attach runs.
        updateImage();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (debugEnabled) DebugLog.logDebugValue(TAG, this, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    /**
     * Cancels any pending task, removes the held image, and shows the placeholder with the
     * progress bar visible. Clearing currentUrl makes onResult ignore late results.
     */
    public void resetImage() {
        currentUrl = "";
        if (imageTask != null) {
            imageTask.cancel(true);
            imageTask = null;
        }
        if (imageHolder != null) {
            imageHolder.clearFrom(imageView);
            imageHolder = null;
            setDefaultImage(View.VISIBLE);
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    public void setDefaultImageResId(int resId) {
        this.placeholderResId = resId;
        // Dropping the cached drawable makes the next setDefaultImage load the new resource.
        defaultDrawable = null;
    }

    public void setData(String url) {
        lastUpdateTime = System.currentTimeMillis();

        // When url equals currentUrl and is not empty, nothing happens, so binding the same remote
        // URL again does not restart its load. url must not be null, because url.equals is called
        // below.
        if (!currentUrl.equals(url) || AppUtils.isEmpty(url)) {
            DebugLog.logDebug(TAG, " mvpImage setData : "+url);
            if (imageTask != null) {
                imageTask.cancel(true);
                imageTask = null;
            }
            // Cleared first, so a result from the cancelled task is ignored. Only the http branch
            // sets it again.
            currentUrl = "";
            if (url.equals("anonAvatar")) {
                setDefaultImage(View.INVISIBLE);
            } else if (AppUtils.isEmpty(url)) {
                setDefaultImage(View.INVISIBLE);
            } else if (url.startsWith("http")==false) {
                imageView.setScaleType(scaleType);
                imageView.setImageURI(Uri.parse(url));
            } else {
                // resetImage runs before currentUrl is set, because resetImage clears it.
                resetImage();
                currentUrl = url;
                // Shows the placeholder with the progress bar visible while the task loads.
                setDefaultImage(View.VISIBLE);
                imageTask = new ImageCacheTask(this, url, cacheDurationMillis);
                lastUpdateTime = System.currentTimeMillis();
                DebugLog.logDebug(TAG, " mvpImage setData execute taskGetImage: "+url);
                imageTask.execute();
            }
        }
    }

    /**
     * Shows a resource directly and hides the progress bar.
     */
    public void setData(int resId) {
        imageView.setVisibility(VISIBLE);
        imageView.setImageResource(resId);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the progress bar and applies the overlay setting. If an image is held, it posts a
     * main-thread step that restores the saved scale type, shows the image, and removes the
     * placeholder background. Exceptions in that step are caught and printed only when debug
     * logging is on.
     */
    public void updateImage() {
        DebugLog.logDebug(TAG, " mvpImage updateImage starting updating image:"+currentUrl);

        lastUpdateTime = System.currentTimeMillis();

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (showOverlay) {
            if (overlayView != null)
            overlayView.setVisibility(VISIBLE);
        } else {
            if (overlayView != null)
            overlayView.setVisibility(INVISIBLE);
        }

        if ((imageHolder != null) && (imageView != null)) {
            synchronized (imageHolder) {
                mainHandler.post(() -> {
                    try {
                        imageView.setScaleType(scaleType);
                        imageHolder.showIn(imageView);
                        setBackgroundResource(0);
                    } catch (Exception ex) {
                        if (DebugLog.debugLogging) com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                    }
                });
            }
            DebugLog.logDebug(TAG, " mvpImage updateImage finished updating image:"+currentUrl);

        }
    }

    /**
     * All work is posted to the main thread, and the drawable is created on first use. visibility
     * applies only to the progress bar. The background set here is what updateImage later clears.
     */
    public void setDefaultImage(int visibility) {
        mainHandler.post(() -> {
            if (defaultDrawable == null) {
                defaultDrawable = ContextCompat.getDrawable(getContext(), placeholderResId);
            }
            imageView.setImageBitmap(null);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (displayMode == 1) {
                imageView.setImageDrawable(defaultDrawable);
            }
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.image_background_second));

            imageView.invalidate();
            if (progressBar != null) {
                progressBar.setVisibility(visibility);
            }
        });
    }

    @Override
    public void onResult(Task task, boolean fromCache) {

        imageTask = null;
        long dif = System.currentTimeMillis() - lastUpdateTime;
        lastUpdateTime = 0;
        String url = ((ImageCacheTask) task).getUrl();
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, " mvpImage returned from taskGetImage : "+url);
            DebugLog.logDebug(TAG, " TimeDIf: "+dif  + "   mvpImage " + currentUrl);
        }
        // Turns %20 into spaces so the task's encoded URL can match a currentUrl that holds
        // spaces.
        url = url.replace("%20", " ");

        if (((currentUrl != null) && (url.equals(currentUrl)==false))) {
            // Result for a URL that is no longer shown: ignore it
        } else if (task.hasError()) {
            setDefaultImage(View.INVISIBLE);
        } else {
            CachedImage newImage = (CachedImage) task.getResult();

            if (newImage ==  null)
            {
                setDefaultImage(View.INVISIBLE);
            }
            else
            {
                imageHolder = newImage;
                // updateImage locks the same holder again, which is allowed because Java monitors
                // are reentrant.
                synchronized (imageHolder) {
                    DebugLog.logDebug(TAG, "::onReturnFromTask the new mvpImage: "+ imageHolder.getKey());
                    updateImage();
                }
                DebugLog.logDebug(TAG, "::onReturnFromTask mvpImage finished onReturnFromTask : "+url);
            }

        }
    }

    public CachedImage getMvpImage() { return imageHolder; }


}
