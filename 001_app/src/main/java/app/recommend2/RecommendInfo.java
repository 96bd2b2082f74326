/*
 * Pairs a user with a resource list, with equals and hashCode that compare field by field and
 * treat two nulls as equal. The nested UserInfo2 does the same for its six fields. Both classes
 * keep some fields mutable that feed into hashCode, so changing them after an object is stored in
 * a hashed collection means it can no longer be found there.
 */
package app.recommend2;

import java.util.List;

public class RecommendInfo {
    public UserInfo2 user;
    public final List resources;

    /**
     * The list is stored as given; later changes to it show through this object.
     */
    public RecommendInfo(UserInfo2 info, List res) {
        this.user = info;
        this.resources = res;
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj != null && this.getClass() == obj.getClass()) {
            RecommendInfo that = (RecommendInfo)obj;
            if(this.user != null) {
                if(!this.user.equals(that.user)) {
                    return false;
                }
            } else if(that.user != null) {
                return false;
            }

            // Resources are compared with List.equals, so order and the elements' own equals both
            // count.
            return this.resources != null?this.resources.equals(that.resources):that.resources == null;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Combines the two hashes with a multiplier of 31, using 0 for null; for example a null
        // user and null resources give 0.
        int result = this.user != null?this.user.hashCode():0;
        result = 31 * result + (this.resources != null?this.resources.hashCode():0);
        return result;
    }

    public String toString() {
        return "RecommendInfo{user=" + this.user + ", mResources=" + this.resources + '}';
    }

    /**
     * Immutable except for userToken and trackId, which both take part in equals and hashCode.
     */
    public static class UserInfo2 {
        public final String userAccount;
        public String userToken;
        public final String iconUrl;
        public final String userName;
        public final String sex;
        public int trackId;

        public UserInfo2(String account, String token, String icon, String name, String sex,int trackId) {
            this.userAccount = account;
            this.userToken = token;
            this.iconUrl = icon;
            this.userName = name;
            this.sex = sex;
            this.trackId = trackId;
        }

        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            } else if(obj != null && this.getClass() == obj.getClass()) {
                UserInfo2 userInfo = (UserInfo2)obj;
                // trackId is compared first, then each string field in turn, where null matches
                // only null.
                if(this.trackId != userInfo.trackId) {
                    return false;
                } else if(this.userAccount != null) {
                    if(!this.userAccount.equals(userInfo.userAccount)) {
                        return false;
                    }
                } else if(userInfo.userAccount != null) {
                    return false;
                }

                if(this.userToken != null) {
                    if(!this.userToken.equals(userInfo.userToken)) {
                        return false;
                    }
                } else if(userInfo.userToken != null) {
                    return false;
                }

                if(this.iconUrl != null) {
                    if(!this.iconUrl.equals(userInfo.iconUrl)) {
                        return false;
                    }
                } else if(userInfo.iconUrl != null) {
                    return false;
                }

                if(this.userName != null) {
                    if(!this.userName.equals(userInfo.userName)) {
                        return false;
                    }
                } else if(userInfo.userName != null) {
                    return false;
                }

                return this.sex != null?this.sex.equals(userInfo.sex):userInfo.sex == null;
            } else {
                return false;
            }
        }

        public int hashCode() {
            // Folds the five strings in declaration order, 0 for null, then adds trackId last,
            // matching the fields used by equals.
            int result = this.userAccount != null?this.userAccount.hashCode():0;
            result = 31 * result + (this.userToken != null?this.userToken.hashCode():0);
            result = 31 * result + (this.iconUrl != null?this.iconUrl.hashCode():0);
            result = 31 * result + (this.userName != null?this.userName.hashCode():0);
            result = 31 * result + (this.sex != null?this.sex.hashCode():0);
            result = 31 * result + this.trackId;
            return result;
        }

        public String toString() {
            return "User{userAccount=\'" + this.userAccount + '\'' + ", userToken=\'" + this.userToken + '\'' + ", iconUrl=\'" + this.iconUrl + '\'' + ", userName=\'" + this.userName + '\'' + ", sex=\'" + this.sex + '\'' + ", trackID=" + this.trackId + '}';
        }
    }
}
