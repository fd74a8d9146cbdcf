/*
 * Names the keys stored in the app's private shared preferences and opens that store for an
 * activity.
 */
package biz.taltara.fuelandconsumerandroid.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class FLData {
    public static final String AuthorizedUser = "AuthorizedUser";
    public static final String RegisteredUser = "RegisteredUser";
    public static final String MemberNumber = "MemberNumber";
    public static final String AgreedTermsAndConditions = "AgreedTermsAndConditions";
    public static final String PartnerName = "PartnerName";
    public static final String UserAddress = "UserAddress";
    public static final String LogoURL = "LogoURL";
    public static final String CVV = "CVV";
    public static final String ForegroundColor = "ForegroundColor";

    /**
     * Every call opens the same preferences file named "FuelandMobile" in private mode, so all
     * callers read and write the same stored values under the keys above.
     */
    public static SharedPreferences getPref(Activity activity) {
        return activity.getSharedPreferences("FuelandMobile", Context.MODE_PRIVATE);
    }
}
