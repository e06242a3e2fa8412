package su.galnora.easygate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geo point that MainActivity hands to MyService: the gate's device number (phone) is activated
 * over IP when the phone comes within radius metres of lat, lon.
 */
public class UserCellClass implements Parcelable {
    final float  lat;
    final float  lon;
    final int    radius;
    final String phone;

    public UserCellClass(String name, float lat, float lon, int radius, String phone) {
        this.lat    = lat;
        this.lon    = lon;
        this.radius = radius;
        this.phone  = phone;
    }

    private UserCellClass(Parcel in) {
        lat    = in.readFloat();
        lon    = in.readFloat();
        radius = in.readInt();
        phone  = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(lat);
        dest.writeFloat(lon);
        dest.writeInt(radius);
        dest.writeString(phone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserCellClass> CREATOR = new Creator<UserCellClass>() {
        @Override
        public UserCellClass createFromParcel(Parcel in) {
            return new UserCellClass(in);
        }

        @Override
        public UserCellClass[] newArray(int size) {
            return new UserCellClass[size];
        }
    };
}
