package ipconfig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IP configuration of an ethernet interface as the magic shell's ethernet module reports it: how
 * the address is assigned and, for a static one, the configured link state. Parcel layout: the
 * assignment name, then a 0/1 flag and the link state.
 */
public class IpConfiguration implements Parcelable {
  public enum IpAssignmentType {
    STATIC, DHCP, UNASSIGNED
  }

  private IpAssignmentType ipAssignmentType = IpAssignmentType.UNASSIGNED;
  private LinkStateInfo linkState;

  public IpConfiguration() {
  }

  public IpConfiguration(IpAssignmentType ipAssignmentType, LinkStateInfo linkState) {
    this.ipAssignmentType = ipAssignmentType;
    this.linkState = linkState;
  }

  protected IpConfiguration(Parcel in) {
    ipAssignmentType = IpAssignmentType.valueOf(in.readString());
    linkState = in.readInt() != 0 ? LinkStateInfo.CREATOR.createFromParcel(in) : null;
  }

  public IpAssignmentType getIpAssignmentType() {
    return ipAssignmentType;
  }

  public LinkStateInfo getLinkState() {
    return linkState;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(ipAssignmentType.name());
    if (linkState != null) {
      dest.writeInt(1);
      linkState.writeToParcel(dest, flags);
    } else {
      dest.writeInt(0);
    }
  }

  public static final Creator<IpConfiguration> CREATOR = new Creator<IpConfiguration>() {
    @Override
    public IpConfiguration createFromParcel(Parcel in) {
      return new IpConfiguration(in);
    }

    @Override
    public IpConfiguration[] newArray(int size) {
      return new IpConfiguration[size];
    }
  };
}
