/*
 * Holds a beacon's cloud record and makes it Parcelable so it can be passed between Android
 * components. Gson fills it from JSON using the @SerializedName keys. Every field is a nullable
 * reference, and equals and hashCode treat null the same way. The parcel form writes and reads the
 * fields in one fixed order and nests the settings as a BeaconSettings parcel.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.identifier.MacAddress;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * The fields are final and the only constructor reads a Parcel, so instances built from JSON get
 * their fields set directly by Gson.
 */
public class BeaconInfo implements Parcelable {
    //region Members
    @SerializedName("uuid") public final UUID uuid;
    /**
     * Boxed types let a missing JSON key stay null instead of becoming 0 or false; this holds for
     * every numeric field here.
     */
    @SerializedName("major") public final Integer major;
    @SerializedName("minor") public final Integer minor;
    @SerializedName("mac") public final MacAddress macAddress;
    @SerializedName("name") public final String name;
    @SerializedName("color") public final BeaconColor color;
    @SerializedName("battery_life_expectancy_in_days") public final Double batteryLifeExpectancyInDays;
    @SerializedName("settings") public final BeaconSettings settings;

    //endregion

    //region Object methods
    @Override
    public String toString() {
        return "BeaconInfo{" +
                "uuid='" + uuid + '\'' +
                ", major=" + major +
                ", minor=" + minor +
                ", macAddress='" + macAddress + '\'' +
                ", name='" + name + '\'' +
                ", color=" + color +
                ", batteryLifeExpectancyInDays=" + batteryLifeExpectancyInDays +
                ", settings=" + settings +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconInfo that = (BeaconInfo) o;

        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;
        if (major != null ? !major.equals(that.major) : that.major != null) return false;
        if (minor != null ? !minor.equals(that.minor) : that.minor != null) return false;
        if (macAddress != null ? !macAddress.equals(that.macAddress) : that.macAddress != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Enum constants are singletons, so comparing by identity is enough and also covers two
        // nulls.
        if (color != that.color) return false;
        if (batteryLifeExpectancyInDays != null ? !batteryLifeExpectancyInDays.equals(that.batteryLifeExpectancyInDays) : that.batteryLifeExpectancyInDays != null)
            return false;
        // The negated ternary is true only when both settings are null or they are equal.
        return !(settings != null ? !settings.equals(that.settings) : that.settings != null);
    }

    @Override
    public int hashCode() {
        // Folds every field with the multiplier 31, with null counting as 0, so objects that
        // equals treats as the same also get the same hash.
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (major != null ? major.hashCode() : 0);
        result = 31 * result + (minor != null ? minor.hashCode() : 0);
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (batteryLifeExpectancyInDays != null ? batteryLifeExpectancyInDays.hashCode() : 0);
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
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
        // writeValue tags each value with its type, which lets null round-trip. The Parcel
        // constructor must read the fields in exactly this order.
        dest.writeValue(this.uuid);
        dest.writeValue(this.major);
        dest.writeValue(this.minor);
        dest.writeValue(this.macAddress);
        dest.writeString(this.name);
        // The color is stored as its ordinal, or -1 for null; TRANSPARENT, for example, is written
        // as 10.
        dest.writeInt(this.color == null ? -1 : this.color.ordinal());
        dest.writeValue(this.batteryLifeExpectancyInDays);
        dest.writeParcelable(this.settings, 0);
    }

    /**
     * Reads in the same order as writeToParcel. -1 maps back to a null color, and an ordinal
     * outside BeaconColor.values() throws ArrayIndexOutOfBoundsException.
     */
    protected BeaconInfo(Parcel in) {
        this.uuid = (UUID) in.readValue(UUID.class.getClassLoader());
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.macAddress = (MacAddress) in.readValue(MacAddress.class.getClassLoader());
        this.name = in.readString();
        int tmpColor = in.readInt();
        this.color = tmpColor == -1 ? null : BeaconColor.values()[tmpColor];
        this.batteryLifeExpectancyInDays = (Double) in.readValue(Double.class.getClassLoader());
        this.settings = in.readParcelable(BeaconSettings.class.getClassLoader());
    }

    /**
     * Android looks up this static field to rebuild instances from a parcel.
     */
    public static final Creator<BeaconInfo> CREATOR = new Creator<BeaconInfo>() {
        @Override public BeaconInfo createFromParcel(Parcel source) {return new BeaconInfo(source);}

        @Override public BeaconInfo[] newArray(int size) {return new BeaconInfo[size];}
    };
    //endregion
}
