/*
 * Holds a beacon's configuration as reported by the cloud. Gson fills it through the
 * @SerializedName keys, and Parcelable support lets it travel inside a BeaconInfo parcel. Every
 * field is a nullable reference: boxed numbers and booleans, strings, or enums. equals and
 * hashCode cover all fourteen fields null-safely. The parcel writes them in one fixed order, with
 * each enum as its ordinal or -1 for null, and the Parcel constructor must mirror that order
 * exactly.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BeaconSettings implements Parcelable {
    //region Members
    @SerializedName("battery") public final Integer batteryLevel;
    @SerializedName("hardware") public final String hardware;
    @SerializedName("firmware") public final String firmware;
    /**
     * The JSON key "range" is exposed as broadcastingPower.
     */
    @SerializedName("range") public final NearableLevel broadcastingPower;
    /**
     * The JSON key is camelCase "advertisingInterval", unlike the snake_case keys around it, so a
     * rename has to keep this exact string.
     */
    @SerializedName("advertisingInterval") public final Integer advertisingIntervalMillis;
    @SerializedName("basic_power_mode") public final Boolean basicPowerMode;
    @SerializedName("smart_power_mode") public final Boolean smartPowerMode;
    @SerializedName("conditional_broadcasting") public final ConditionalBroadcasting conditionalBroadcasting;
    @SerializedName("broadcasting_scheme") public final BroadcastingScheme broadcastingScheme;
    /**
     * The JSON key "firmware_newest" is exposed as firmwareUpToDate.
     */
    @SerializedName("firmware_newest") public final Boolean firmwareUpToDate;


    /**
     * The Eddystone namespace, instance and URL values are kept as the strings received, without
     * parsing.
     */
    @SerializedName("eddystone_namespace_id") public final String eddystoneNamespaceId;
    @SerializedName("eddystone_instance_id") public final String eddystoneInstanceId;
    @SerializedName("eddystone_url") public final String eddystoneUrl;
    /**
     * The JSON key "security" is exposed as secure.
     */
    @SerializedName("security") public final Boolean secure;
    //endregion

    //region Object methods


    @Override
    public String toString() {
        // The labels differ from the field names in places: the class appears as
        // BeaconInfoSettings, and the fields as isFirmwareUpToDate, eddystoneNamespace and
        // eddystoneInstance. Searches through logs need these labels.
        return "BeaconInfoSettings{" +
                "batteryLevel=" + batteryLevel +
                ", hardware='" + hardware + '\'' +
                ", firmware='" + firmware + '\'' +
                ", broadcastingPower=" + broadcastingPower +
                ", advertisingIntervalMillis=" + advertisingIntervalMillis +
                ", basicPowerMode=" + basicPowerMode +
                ", smartPowerMode=" + smartPowerMode +
                ", conditionalBroadcasting=" + conditionalBroadcasting +
                ", broadcastingScheme=" + broadcastingScheme +
                ", isFirmwareUpToDate=" + firmwareUpToDate +
                ", eddystoneNamespace='" + eddystoneNamespaceId + '\'' +
                ", eddystoneInstance='" + eddystoneInstanceId + '\'' +
                ", eddystoneUrl='" + eddystoneUrl + '\'' +
                ", secure='" + secure + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconSettings that = (BeaconSettings) o;

        // Each boxed or string field is compared null-safely: both null counts as equal, and
        // exactly one null counts as different.
        if (batteryLevel != null ? !batteryLevel.equals(that.batteryLevel) : that.batteryLevel != null)
            return false;
        if (hardware != null ? !hardware.equals(that.hardware) : that.hardware != null)
            return false;
        if (firmware != null ? !firmware.equals(that.firmware) : that.firmware != null)
            return false;
        // The three enum fields, here and below, are compared by identity, which also handles null
        // on either side.
        if (broadcastingPower != that.broadcastingPower) return false;
        if (advertisingIntervalMillis != null ? !advertisingIntervalMillis.equals(that.advertisingIntervalMillis) : that.advertisingIntervalMillis != null)
            return false;
        if (basicPowerMode != null ? !basicPowerMode.equals(that.basicPowerMode) : that.basicPowerMode != null)
            return false;
        if (smartPowerMode != null ? !smartPowerMode.equals(that.smartPowerMode) : that.smartPowerMode != null)
            return false;
        if (conditionalBroadcasting != that.conditionalBroadcasting) return false;
        if (broadcastingScheme != that.broadcastingScheme) return false;
        if (firmwareUpToDate != null ? !firmwareUpToDate.equals(that.firmwareUpToDate) : that.firmwareUpToDate != null)
            return false;
        if (eddystoneNamespaceId != null ? !eddystoneNamespaceId.equals(that.eddystoneNamespaceId) : that.eddystoneNamespaceId != null)
            return false;
        if (eddystoneInstanceId != null ? !eddystoneInstanceId.equals(that.eddystoneInstanceId) : that.eddystoneInstanceId != null)
            return false;
        if (eddystoneUrl != null ? !eddystoneUrl.equals(that.eddystoneUrl) : that.eddystoneUrl != null)
            return false;
        // The final check is true only when both secure values are null or they are equal.
        return !(secure != null ? !secure.equals(that.secure) : that.secure != null);
    }

    @Override
    public int hashCode() {
        // Folds every field with the multiplier 31, with null counting as 0, so settings that
        // equals treats as the same also get the same hash.
        int result = batteryLevel != null ? batteryLevel.hashCode() : 0;
        result = 31 * result + (hardware != null ? hardware.hashCode() : 0);
        result = 31 * result + (firmware != null ? firmware.hashCode() : 0);
        result = 31 * result + (broadcastingPower != null ? broadcastingPower.hashCode() : 0);
        result = 31 * result + (advertisingIntervalMillis != null ? advertisingIntervalMillis.hashCode() : 0);
        result = 31 * result + (basicPowerMode != null ? basicPowerMode.hashCode() : 0);
        result = 31 * result + (smartPowerMode != null ? smartPowerMode.hashCode() : 0);
        result = 31 * result + (conditionalBroadcasting != null ? conditionalBroadcasting.hashCode() : 0);
        result = 31 * result + (broadcastingScheme != null ? broadcastingScheme.hashCode() : 0);
        result = 31 * result + (firmwareUpToDate != null ? firmwareUpToDate.hashCode() : 0);
        result = 31 * result + (eddystoneNamespaceId != null ? eddystoneNamespaceId.hashCode() : 0);
        result = 31 * result + (eddystoneInstanceId != null ? eddystoneInstanceId.hashCode() : 0);
        result = 31 * result + (eddystoneUrl != null ? eddystoneUrl.hashCode() : 0);
        result = 31 * result + (secure != null ? secure.hashCode() : 0);
        return result;
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: value, string, string, int, three values, int, int, value, three strings,
        // value. The Parcel constructor reads this same sequence, so a new field must go in at the
        // same position in both.
        dest.writeValue(this.batteryLevel);
        dest.writeString(this.hardware);
        dest.writeString(this.firmware);
        // The enum is stored as its ordinal, or -1 for null, so reordering NearableLevel constants
        // changes how stored parcels read back.
        dest.writeInt(this.broadcastingPower == null ? -1 : this.broadcastingPower.ordinal());
        dest.writeValue(this.advertisingIntervalMillis);
        dest.writeValue(this.basicPowerMode);
        dest.writeValue(this.smartPowerMode);
        // For example, MOTION_ONLY is written as 2 and OFF as 0.
        dest.writeInt(this.conditionalBroadcasting == null ? -1 : this.conditionalBroadcasting.ordinal());
        // For example, EDDYSTONE_EID is written as 3 and NEARABLE as 5.
        dest.writeInt(this.broadcastingScheme == null ? -1 : this.broadcastingScheme.ordinal());
        dest.writeValue(this.firmwareUpToDate);
        dest.writeString(this.eddystoneNamespaceId);
        dest.writeString(this.eddystoneInstanceId);
        dest.writeString(this.eddystoneUrl);
        dest.writeValue(this.secure);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. A type mismatch at any step
     * shifts every later field.
     */
    protected BeaconSettings(Parcel in) {
        this.batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        this.hardware = in.readString();
        this.firmware = in.readString();
        // -1 maps back to null; any other value indexes NearableLevel.values() and throws if it is
        // out of range.
        int tmpTemperatureLevel = in.readInt();
        this.broadcastingPower = tmpTemperatureLevel == -1 ? null : NearableLevel.values()[tmpTemperatureLevel];
        this.advertisingIntervalMillis = (Integer) in.readValue(Integer.class.getClassLoader());
        this.basicPowerMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.smartPowerMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Same -1 handling; with three constants, only 0 to 2 are valid.
        int tmpConditionalBroadcasting = in.readInt();
        this.conditionalBroadcasting = tmpConditionalBroadcasting == -1 ? null : ConditionalBroadcasting.values()[tmpConditionalBroadcasting];
        // Same -1 handling; with six constants, only 0 to 5 are valid.
        int tmpBroadcastingScheme = in.readInt();
        this.broadcastingScheme = tmpBroadcastingScheme == -1 ? null : BroadcastingScheme.values()[tmpBroadcastingScheme];
        this.firmwareUpToDate = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.eddystoneNamespaceId = in.readString();
        this.eddystoneInstanceId = in.readString();
        this.eddystoneUrl = in.readString();
        this.secure = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android looks up this static field, including when BeaconInfo's Parcel constructor calls
     * readParcelable for its nested settings.
     */
    public static final Creator<BeaconSettings> CREATOR = new Creator<BeaconSettings>() {
        @Override public BeaconSettings createFromParcel(Parcel source) {return new BeaconSettings(source);}

        @Override public BeaconSettings[] newArray(int size) {return new BeaconSettings[size];}
    };
    //endregion
}
