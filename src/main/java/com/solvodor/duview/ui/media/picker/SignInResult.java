package com.solvodor.duview.ui.media.picker;

/**
 * A picked picture: the image to keep (in the picker's folder), and the original and temporary
 * files it was made from, which the caller may delete once it holds the image.
 */
public class SignInResult {
    private final String imagePath;
    private final String originalPath;
    private final String tempPath;

    public SignInResult(String imagePath, String originalPath, String tempPath) {
        this.imagePath = imagePath;
        this.originalPath = originalPath;
        this.tempPath = tempPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getTempPath() {
        return tempPath;
    }
}
