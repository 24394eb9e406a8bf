package com.obmelia.drmagent.v2;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains detailed information about the Secure Device check.
 * 
 */
public class SecureDeviceResult
{

	/** Device is rooted through its properties */
	public boolean mPropertyCheckFailed;

	/** Device has been identified as rooted through checking the presence of specific files */
	public boolean mFileSystemCheckFailed;

	/** Device has been identified as rooted through the use of a specific executable */
	public boolean mExecutableCheckFailed;

	/** Device failed the directory permission check */
	public boolean mDirectoryPermissionCheckFailed;

	/** Device contains a potentially dangerous Java package */
	public List<String> mBlackListedJavaPackages;

	/** Device contains a potentially dangerous installed application */
	public List<String> mBlackListedInstalledApplications;

	/** Result of the SafetyNet check */
	public SafetyNetCheckResult mSafetyNetCheckStatus = SafetyNetCheckResult.UNKNOWN;

	public byte[] mRootCheckReport;

	/**
	 * UNKNOWN is the initial value of mSafetyNetCheckStatus and does not make a device count as
	 * insecure.
	 */
	public static enum SafetyNetCheckResult
	{
		UNKNOWN,
		SECURE,
		INSECURE;
	}

	/**
	 * @return true if the device is considered to be secure, false otherwise
	 */
	public boolean isSecureDevice()
	{
		// Both lists start without a value and isEmpty() is called on them, so they must be
		// assigned before this call or a NullPointerException follows. The non-short-circuit |
		// evaluates every operand. Only INSECURE counts against the device; UNKNOWN does not. For
		// example, all flags false, both lists empty and status UNKNOWN gives true.
		// mRootCheckReport plays no part in the result.
		return !((mPropertyCheckFailed | mFileSystemCheckFailed | mExecutableCheckFailed
				| mDirectoryPermissionCheckFailed
				| !mBlackListedJavaPackages.isEmpty()
				| !mBlackListedInstalledApplications.isEmpty())
				| mSafetyNetCheckStatus == SafetyNetCheckResult.INSECURE);
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o instanceof SecureDeviceResult)
		{
			SecureDeviceResult that = (SecureDeviceResult) o;

			{
				if (this.mPropertyCheckFailed == that.mPropertyCheckFailed)
				{
					if (this.mFileSystemCheckFailed == that.mFileSystemCheckFailed)
					{
						if (this.mExecutableCheckFailed == that.mExecutableCheckFailed)
						{
							if (this.mDirectoryPermissionCheckFailed == that.mDirectoryPermissionCheckFailed)
							{
								// List.equals compares elements in order, so the same names in a
								// different order make two results unequal. Two null lists are
								// equal.
								if (this.mBlackListedJavaPackages != null ? this.mBlackListedJavaPackages.equals(that.mBlackListedJavaPackages) : that.mBlackListedJavaPackages == null)
								{
									if (this.mBlackListedInstalledApplications != null ? !this.mBlackListedInstalledApplications.equals(that.mBlackListedInstalledApplications) : that.mBlackListedInstalledApplications != null) return false;
									if (this.mSafetyNetCheckStatus == that.mSafetyNetCheckStatus)
									{
										// Arrays.equals compares content. Two null reports are
										// equal, but a null report and an empty array are not.
										return Arrays.equals(mRootCheckReport, that.mRootCheckReport);
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		int result = (mPropertyCheckFailed ? 1 : 0);
		result = 31 * result + (mFileSystemCheckFailed ? 1 : 0);
		result = 31 * result + (mExecutableCheckFailed ? 1 : 0);
		result = 31 * result + (mDirectoryPermissionCheckFailed ? 1 : 0);
		result = 31 * result + (mBlackListedJavaPackages != null ? mBlackListedJavaPackages.hashCode() : 0);
		result = 31 * result + (mBlackListedInstalledApplications != null ? mBlackListedInstalledApplications.hashCode() : 0);
		result = 31 * result + (mSafetyNetCheckStatus != null ? mSafetyNetCheckStatus.hashCode() : 0);
		// Arrays.hashCode follows the same content rule as Arrays.equals, so reports with the same
		// bytes hash alike.
		result = 31 * result + (mRootCheckReport != null ? Arrays.hashCode(mRootCheckReport) : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "SecureDeviceResult{" +
				"mPropertyCheckFailed=" + mPropertyCheckFailed +
				", mFileSystemCheckFailed=" + mFileSystemCheckFailed +
				", mExecutableCheckFailed=" + mExecutableCheckFailed +
				", mDirectoryPermissionCheckFailed=" + mDirectoryPermissionCheckFailed +
				", mBlackListedJavaPackages=" + mBlackListedJavaPackages +
				", mBlackListedInstalledApplications=" + mBlackListedInstalledApplications +
				", mSafetyNetCheckStatus=" + mSafetyNetCheckStatus +
				", mRootCheckReport=" + Arrays.toString(mRootCheckReport) +
				'}';
	}
}
