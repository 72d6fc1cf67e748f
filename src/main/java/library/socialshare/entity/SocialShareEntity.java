/*
 * Carries the settings for one share action between Android components as a Parcelable: the
 * content URIs, the title, the placeholder text and length limit, and the texts for the completion
 * and error dialogs. writeToParcel and the Parcel constructor must write and read the fields in
 * the same order, and CREATOR rebuilds instances through that constructor.
 */
package library.socialshare.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SocialShareEntity implements Parcelable {

    public Uri uri;
    public String title;
    public String placeHolder;
    public int maxLength;

    public String completeTitle;
    public String completeMessage;
    public String errorTitle;
    public String errorMessage;

    public String positiveButtonText;

    public ArrayList<Uri> uriList;
    public Uri videoUri;

    public SocialShareEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format, because the Parcel constructor reads in exactly
        // this sequence; adding or moving a field needs the same change in both places.
        dest.writeValue(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.placeHolder);
        dest.writeInt(this.maxLength);

        dest.writeString(this.positiveButtonText);

        dest.writeString(this.completeTitle);
        dest.writeString(this.completeMessage);
        dest.writeString(this.errorTitle);
        dest.writeString(this.errorMessage);

        dest.writeList(this.uriList);
        dest.writeValue(this.videoUri);
    }

    protected SocialShareEntity(Parcel in) {
        this.uri = (Uri) in.readValue(Uri.class.getClassLoader());
        this.title = in.readString();
        this.placeHolder = in.readString();
        this.maxLength = in.readInt();

        this.positiveButtonText = in.readString();

        this.completeTitle = in.readString();
        this.completeMessage = in.readString();
        this.errorTitle = in.readString();
        this.errorMessage = in.readString();

        // readArrayList returns an untyped list, so the elements are Uris only because writeList
        // wrote uriList; a null list is read back as null.
        this.uriList = in.readArrayList(Uri.class.getClassLoader());
        this.videoUri = (Uri) in.readValue(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<SocialShareEntity> CREATOR = new Parcelable.Creator<SocialShareEntity>() {
        public SocialShareEntity createFromParcel(Parcel source) {
            return new SocialShareEntity(source);
        }

        public SocialShareEntity[] newArray(int size) {
            return new SocialShareEntity[size];
        }
    };
}
