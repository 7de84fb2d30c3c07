/*
 * Parcelable record of a panel item's title, weight, index, label, icon URL and scale.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class PanelItem implements Parcelable {

  public String title;
  public float weight;
  /**
   * -1 until a caller assigns a real index.
   */
  public int index = -1;
  public String label;
  public String iconUrl;
  public float scale;

  public PanelItem() {}

  /**
   * Reads the fields in exactly the order writeToParcel writes them; a change to either method
   * must be made in the other too, or the values shift.
   */
  protected PanelItem(Parcel in) {
    title = in.readString();
    weight = in.readFloat();
    index = in.readInt();
    label = in.readString();
    iconUrl = in.readString();
    scale = in.readFloat();
  }

  public static final Creator<PanelItem> CREATOR = new Creator<PanelItem>() {
    @Override
    public PanelItem createFromParcel(Parcel in) {
      return new PanelItem(in);
    }

    @Override
    public PanelItem[] newArray(int size) {
      return new PanelItem[size];
    }
  };

  @Override
  public int describeContents() {
    // 0 means the parcel contains no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeFloat(weight);
    dest.writeInt(index);
    dest.writeString(label);
    dest.writeString(iconUrl);
    dest.writeFloat(scale);
  }

}
