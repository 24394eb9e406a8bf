/*
 * Holds metadata for one piece of DRM content and owns at most one DRMContent object, which is
 * created on demand, installed from outside or released. getDrmContent, setDrmContent and
 * releaseDrmContent share the drmContent field under one lock, so the object can be created,
 * installed and released from different threads. Instances sort by contentFormatFromCdesc and then
 * by title. equals and hashCode compare nearly every field, including the held DRMContent.
 */
package com.solvodor.duview.player.drm;

import android.content.Context;
import android.util.Log;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DRM content info class, holding the content metadata and a lazily created DRMContent instance.
 *
 */
@SuppressWarnings({"NullableProblems", "DefaultFileTemplate"})
public class DRMContentInfo implements Serializable, Comparable
{
	// Passed with contentLocation and drmScheme when getDrmContent creates a DRMContent;
	// setDrmContent overwrites it with the installed object's format.
	public DRMContentFormat drmContentFormat;
	public URI contentLocation;
	public String title;
	public String author;
	public boolean streamLive;
	// Primary sort key in compareByFormatAndTitle, which dereferences it, so it must be non-null
	// on both objects being compared.
	public String contentFormatFromCdesc;
	public String contentDescriptorLocation;
	public URL laUrlOverride;
	public boolean hasRights;
	public boolean isClearText;
	public DRMScheme drmScheme;
	public String genres;
	public String language;
	public String shortDescription;
	public String longDescription;
	public String container;
	public String audioCodec;
	public String audioChannels;
	public String videoCodec;
	public String width;
	public String height;
	public String bitDepth;
	public String bitRate;
	public String framerate;
	public String runtime;
	public String picture;
	public String thumbnail;
	public String localFileServerPath;
	public String customDataType;
	public String customDataParameters;
	// Guards drmContent in getDrmContent, setDrmContent and releaseDrmContent. Being reentrant, it
	// lets the holding thread call these methods again without blocking itself.
	private Lock lock = new ReentrantLock();
	// Null until getDrmContent or setDrmContent fills it, and null again after releaseDrmContent.
	private DRMContent drmContent;

	// Can be called repeatedly: once nothing is held, later calls only log and return. After a
	// release, the next getDrmContent builds a new instance.
	public void releaseDrmContent()
	{
		this.lock.lock();

		try
		{
			if (this.drmContent == null)
			{
				Log.d("DRMContentInfo", "DRMContent instance is not available, will simply return");
				return;
			}

			Log.d("DRMContentInfo", "Releasing DRMContent instance");

			this.drmContent.release();
			// Clearing the reference lets getDrmContent create a fresh instance and keeps
			// setDrmContent from throwing.
			this.drmContent = null;

			Log.d("DRMContentInfo", "DRMContent instance released");
		}
		finally
		{
			// Runs even if release() throws; in that case drmContent still refers to the old
			// object, because the assignment above was skipped.
			lock.unlock();
		}
	}

	/** Compare by "content format" AND by "title"
	 * @param another incoming
	 * @return if equal returns 0
	 */
	public int compareByFormatAndTitle(DRMContentInfo another)
	{
		// String.compareTo orders by character codes, so "DASH" sorts before "HLS". title breaks
		// ties only and must also be non-null when formats match.
		int comparison = this.contentFormatFromCdesc.compareTo(another.contentFormatFromCdesc);

		if (0 == comparison)
		{
			comparison = this.title.compareTo(another.title);
		}

		return comparison;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Object another)
	{
		// The cast throws ClassCastException for any other type. Objects with the same format and
		// title compare as 0 even when equals says they differ, so a sorted set keeps only one of
		// them.
		return this.compareByFormatAndTitle((DRMContentInfo) another);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Uses the same fields as equals and leaves out drmContentFormat, drmScheme and the lock,
		// so equal objects get the same hash. Because drmContent is included, the hash changes
		// when the instance is created, installed or released.
		int result = (this.drmContent != null ? this.drmContent.hashCode() : 0);

		result = 31 * result + (this.contentDescriptorLocation != null ? this.contentDescriptorLocation.hashCode() : 0);
		result = 31 * result + (this.contentLocation != null ? this.contentLocation.hashCode() : 0);
		result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
		result = 31 * result + (this.laUrlOverride != null ? this.laUrlOverride.hashCode() : 0);
		// Each boolean adds 1 or 0 after the multiply. A running value r becomes 31*r+1 when
		// streamLive is true and 31*r when it is false.
		result = 31 * result + (this.streamLive ? 1 : 0);
		result = 31 * result + (this.hasRights ? 1 : 0);
		result = 31 * result + (this.isClearText ? 1 : 0);
		result = 31 * result + (this.author != null ? this.author.hashCode() : 0);
		result = 31 * result + (this.genres != null ? this.genres.hashCode() : 0);
		result = 31 * result + (this.language != null ? this.language.hashCode() : 0);
		result = 31 * result + (this.shortDescription != null ? this.shortDescription.hashCode() : 0);
		result = 31 * result + (this.longDescription != null ? this.longDescription.hashCode() : 0);
		result = 31 * result + (this.container != null ? this.container.hashCode() : 0);
		result = 31 * result + (this.audioCodec != null ? this.audioCodec.hashCode() : 0);
		result = 31 * result + (this.audioChannels != null ? this.audioChannels.hashCode() : 0);
		result = 31 * result + (this.videoCodec != null ? this.videoCodec.hashCode() : 0);
		result = 31 * result + (this.width != null ? this.width.hashCode() : 0);
		result = 31 * result + (this.height != null ? this.height.hashCode() : 0);
		result = 31 * result + (this.bitDepth != null ? this.bitDepth.hashCode() : 0);
		result = 31 * result + (this.bitRate != null ? this.bitRate.hashCode() : 0);
		result = 31 * result + (this.framerate != null ? this.framerate.hashCode() : 0);
		result = 31 * result + (this.runtime != null ? this.runtime.hashCode() : 0);
		result = 31 * result + (this.picture != null ? this.picture.hashCode() : 0);
		result = 31 * result + (this.thumbnail != null ? this.thumbnail.hashCode() : 0);
		result = 31 * result + (this.localFileServerPath != null ? this.localFileServerPath.hashCode() : 0);
		result = 31 * result + (this.contentFormatFromCdesc != null ? this.contentFormatFromCdesc.hashCode() : 0);
		result = 31 * result + (this.customDataType != null ? this.customDataType.hashCode() : 0);
		result = 31 * result + (this.customDataParameters != null ? this.customDataParameters.hashCode() : 0);

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o)
	{
		// Identity short-circuits to the true return at the end. Only distinct objects reach the
		// field checks.
		if (this != o)
		{
			if (!(o instanceof DRMContentInfo))
			{
				return false;
			}

			DRMContentInfo that = (DRMContentInfo) o;

			// The cheap primitive comparisons run first, so a mismatch returns before any object
			// field is compared.
			if (this.streamLive != that.streamLive)
			{
				return false;
			}

			if (this.hasRights != that.hasRights)
			{
				return false;
			}

			// Each clause is a null-safe equality test: two nulls count as equal, and null against
			// non-null does not. drmContent is compared as well, so otherwise identical infos
			// differ if only one holds an instance.
			return this.isClearText == that.isClearText
					&& !(this.audioChannels != null ? !this.audioChannels.equals(that.audioChannels) : that.audioChannels != null)
					&& !(this.audioCodec != null ? !this.audioCodec.equals(that.audioCodec) : that.audioCodec != null)
					&& !(this.author != null ? !this.author.equals(that.author) : that.author != null)
					&& !(this.bitDepth != null ? !this.bitDepth.equals(that.bitDepth) : that.bitDepth != null)
					&& !(this.bitRate != null ? !this.bitRate.equals(that.bitRate) : that.bitRate != null)
					&& !(this.container != null ? !this.container.equals(that.container) : that.container != null)
					&& !(this.contentDescriptorLocation != null ? !this.contentDescriptorLocation.equals(that.contentDescriptorLocation) : that.contentDescriptorLocation != null)
					&& !(this.contentLocation != null ? !this.contentLocation.equals(that.contentLocation) : that.contentLocation != null)
					&& !(this.drmContent != null ? !this.drmContent.equals(that.drmContent) : that.drmContent != null)
					&& !(this.framerate != null ? !this.framerate.equals(that.framerate) : that.framerate != null)
					&& !(this.genres != null ? !this.genres.equals(that.genres) : that.genres != null)
					&& !(this.height != null ? !this.height.equals(that.height) : that.height != null)
					&& !(this.laUrlOverride != null ? !this.laUrlOverride.equals(that.laUrlOverride) : that.laUrlOverride != null)
					&& !(this.language != null ? !this.language.equals(that.language) : that.language != null)
					&& !(this.localFileServerPath != null ? !this.localFileServerPath.equals(that.localFileServerPath) : that.localFileServerPath != null)
					&& !(this.contentFormatFromCdesc != null ? !this.contentFormatFromCdesc.equals(that.contentFormatFromCdesc) : that.contentFormatFromCdesc != null)
					&& !(this.longDescription != null ? !this.longDescription.equals(that.longDescription) : that.longDescription != null)
					&& !(this.picture != null ? !this.picture.equals(that.picture) : that.picture != null)
					&& !(this.runtime != null ? !this.runtime.equals(that.runtime) : that.runtime != null)
					&& !(this.shortDescription != null ? !this.shortDescription.equals(that.shortDescription) : that.shortDescription != null)
					&& !(this.thumbnail != null ? !this.thumbnail.equals(that.thumbnail) : that.thumbnail != null)
					&& !(this.title != null ? !this.title.equals(that.title) : that.title != null)
					&& !(this.videoCodec != null ? !this.videoCodec.equals(that.videoCodec) : that.videoCodec != null)
					&& !(this.width != null ? !this.width.equals(that.width) : that.width != null)
					&& !(this.customDataType != null ? !this.customDataType.equals(that.customDataType) : that.customDataType != null)
					&& !(this.customDataParameters != null ? !this.customDataParameters.equals(that.customDataParameters) : that.customDataParameters != null);

		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Labels use m-prefixed names that differ from the field names. drmContentFormat and
		// drmScheme are not printed, and drmContent is read without taking the lock.
		return "DRMContentInfo{" +
				"mDRMContent=" + this.drmContent +
				", mContentDescriptorLocation='" + this.contentDescriptorLocation + "'" +
				", mContentLocation=" + this.contentLocation +
				", mTitle='" + this.title + "'" +
				", mLaURLOverride='" + this.laUrlOverride + "'" +
				", mStreamLive=" + this.streamLive +
				", mHasRights=" + this.hasRights +
				", mIsClearText=" + this.isClearText +
				", mAuthor='" + this.author + "'" +
				", mGenres='" + this.genres + "'" +
				", mLanguage='" + this.language + "'" +
				", mShortDescription='" + this.shortDescription + "'" +
				", mLongDescription='" + this.longDescription + "'" +
				", mContainer='" + this.container + "'" +
				", mAudioCodec='" + this.audioCodec + "'" +
				", mAudioChannels='" + this.audioChannels + "'" +
				", mVideoCodec='" + this.videoCodec + "'" +
				", mWidth='" + this.width + "'" +
				", mHeight='" + this.height + "'" +
				", mBitDepth='" + this.bitDepth + "'" +
				", mBitRate='" + this.bitRate + "'" +
				", mFramerate='" + this.framerate + "'" +
				", mRuntime='" + this.runtime + "'" +
				", mPicture='" + this.picture + "'" +
				", mThumbnail='" + this.thumbnail + "'" +
				", mLocalFileServerPath='" + this.localFileServerPath + "'" +
				", mContentFormatFromCdesc='" + this.contentFormatFromCdesc + "'" +
				", mCustomDataType='" + this.customDataType + "'" +
				", mCustomDataParameters='" + this.customDataParameters + "'" +
				'}';
	}

	/**
	 * Returns the DRMContent instance, creating it first if none is held yet.
	 *
	 * @param context an Android context
	 * @return the DRMContent instance
	 */
	public DRMContent getDrmContent(Context context)
	{
		this.lock.lock();

		try
		{
			// Checking and creating under the lock means concurrent callers receive one shared
			// instance instead of each creating their own.
			if (this.drmContent == null)
			{
				Log.d("DRMContentInfo", "DRMContent instance is null, will instantiate new instance");
                // Uses contentLocation, drmContentFormat and drmScheme as they are at this moment.
                // Later changes to them have no effect until the instance is released and created
                // again.
                this.drmContent = DrmAgentDelegate.getDrmContent(context, contentLocation, drmContentFormat, drmScheme);
				Log.d("DRMContentInfo", "DRMContent instance instantiated");
			}

			return this.drmContent;
		}
		finally
		{
			this.lock.unlock();
		}
	}

	// Precondition: no instance is held, so callers must use releaseDrmContent before installing a
	// replacement. laUrl is forwarded to the instance only; the laUrlOverride field is left
	// unchanged.
	public void setDrmContent(DRMContent drmContent, URL laUrl)
	{
		this.lock.lock();

		try
		{
			if (this.drmContent != null)
			{
				Log.e("DRMContentInfo", "DRMContent instance is not null as expected, is this really what you want to do?");
				// The finally block still unlocks, and the held instance stays as it was.
				throw new IllegalStateException("DRMContent instance is not null as expected");
			}

			// A null drmContent argument fails here with NullPointerException before any field
			// changes.
			Log.d("DRMContentInfo", "Setting DRMContent instance: " + drmContent.getOriginalContentURI());

			// Copying format and scheme from the installed object means a release followed by
			// getDrmContent recreates content with the same format and scheme.
			this.drmContentFormat = drmContent.getDRMContentFormat();
			this.drmScheme = drmContent.getDRMScheme();
			this.drmContent = drmContent;

			// A null laUrl passes null through to the instance's setter.
			this.drmContent.setLaUrlOverride(laUrl != null ? laUrl.toString() : null);
		}
		finally
		{
			this.lock.unlock();
		}
	}
}
