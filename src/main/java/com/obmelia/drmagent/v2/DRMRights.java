package com.obmelia.drmagent.v2;

import java.util.Date;

/**
 * The rights a content has on this device: their type and, where the licence gives them, the
 * start and end of the period they hold for.
 */
public class DRMRights {

	/** Kinds of rights. */
	public enum DRMRightsType {
		VALID,
		NO_RIGHTS,
		RIGHTS_IN_FUTURE,
		EXPIRED,
		UNTRUSTED_TIME,
		RIGHTS_ON_DEMAND,
		UNKNOWN
	}

	private final DRMRightsType mDRMRightsType;
	private final Date mStartDate;
	private final Date mEndDate;

	public DRMRights(DRMRightsType drmRightsType, Date startDate, Date endDate) {
		mDRMRightsType = drmRightsType;
		mStartDate = startDate;
		mEndDate = endDate;
	}

	public DRMRightsType getDRMRightsType() {
		return mDRMRightsType;
	}

	public Date getStartDate() {
		return mStartDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}

	@Override
	public String toString() {
		return "DRMRights[" + mDRMRightsType + ", " + mStartDate + " - " + mEndDate + "]";
	}
}
