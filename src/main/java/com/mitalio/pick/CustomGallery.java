/*
 * Carries one grid image between the picker, the adapter and the album, and across activities as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order and with the same types. CREATOR is what Android uses to rebuild items, for example the
 * "all_path" list that the picker returns.
 */
package com.mitalio.pick;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a grid: a media store image in the picker, or a stored photo in the album.
 */
public class CustomGallery implements Parcelable {

	/** The media store _ID in the picker; the SecureFile id in the album. */
	public long id;
	/** The SecureFile id once the image is stored. */
	public long fileId;
	public String sdcardPath;
	public String filename;
	/** DATE_ADDED, in seconds, in the picker; createdDate in milliseconds in the album. */
	public long date;
	/** The thumbnail bytes, or null to show the file at sdcardPath. */
	public byte[] data;
	public int dataLength;
	public boolean isSeleted;

	public CustomGallery() {
	}

	private CustomGallery(Parcel in) {
		id = in.readLong();
		fileId = in.readLong();
		sdcardPath = in.readString();
		filename = in.readString();
		date = in.readLong();
		// createByteArray returns null when writeByteArray wrote a null array, so a picker item
		// without thumbnail bytes keeps data null after the trip.
		data = in.createByteArray();
		dataLength = in.readInt();
		// The boolean travels as an int: 1 for selected, 0 otherwise.
		isSeleted = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(fileId);
		dest.writeString(sdcardPath);
		dest.writeString(filename);
		dest.writeLong(date);
		dest.writeByteArray(data);
		dest.writeInt(dataLength);
		dest.writeInt(isSeleted ? 1 : 0);
	}

	public static final Parcelable.Creator<CustomGallery> CREATOR = new Parcelable.Creator<CustomGallery>() {
		public CustomGallery createFromParcel(Parcel in) {
			return new CustomGallery(in);
		}

		public CustomGallery[] newArray(int size) {
			return new CustomGallery[size];
		}
	};
}
