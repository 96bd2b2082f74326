package ipconfig;

import android.net.LinkAddress;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Static link state of an interface: its address and prefix length (null when none is set).
 */
public class LinkStateInfo implements Parcelable {
  public final LinkAddress linkAddress;

  public LinkStateInfo(LinkAddress linkAddress) {
    this.linkAddress = linkAddress;
  }

  protected LinkStateInfo(Parcel in) {
    linkAddress = in.readParcelable(LinkAddress.class.getClassLoader(), LinkAddress.class);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(linkAddress, flags);
  }

  public static final Creator<LinkStateInfo> CREATOR = new Creator<LinkStateInfo>() {
    @Override
    public LinkStateInfo createFromParcel(Parcel in) {
      return new LinkStateInfo(in);
    }

    @Override
    public LinkStateInfo[] newArray(int size) {
      return new LinkStateInfo[size];
    }
  };
}
