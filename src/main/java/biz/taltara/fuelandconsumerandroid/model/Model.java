/*
 * Holds session state in one in-memory, process-wide instance: the logged-in flag, client key,
 * member number and CVV that the transport uses to relogin and resend, along with display and
 * search settings. The fields are plain and unsynchronized, and nothing here persists them.
 */
package biz.taltara.fuelandconsumerandroid.model;

import biz.taltara.fuelandconsumerandroid.activity.CustomButton;

import java.util.List;

public class Model {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Model ourInstance = new Model();

    private boolean loggedIn = false;
    private String clientKey;
    private String memberNumber;
    private String CVV;
    /**
     * Defaults to 50 until setSearchRadius is called.
     */
    private int searchRadius = 50;

    private int foregroundColor;
    /**
     * Only setAdPageLaunched changes this, and only to true, so once set it stays true for the
     * process.
     */
    private boolean adPageLaunched = false;

    /**
     * Null until setCustomButtons is called; the stored list is kept as passed.
     */
    private List<CustomButton> customButtons = null;

    private Model() {
        // this class is not designed to build directly
    }

    public static Model getInstance() {
        return ourInstance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getClientKey() {
        return clientKey;
    }

    /**
     * A fixed group name, sent as mobileProgramGroup in the relogin request.
     */
    public String getMobileGroupName() {
        return "all-stores";
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public int getForegroundColor() {
        // Returns the stored value minus 0x1000000; a stored 0xFF336699 comes back as 0xFE336699.
        return this.foregroundColor - 0x1000000;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
    }

    public void setCVV(String cvv) {
        this.CVV = cvv;
    }

    public String getCVV() {
        return this.CVV;
    }

    public void setAdPageLaunched() {
        this.adPageLaunched = true;
    }

    public boolean isAdPageLaunched() {
        return this.adPageLaunched;
    }

    public void setCustomButtons(List<CustomButton> buttons) {
        customButtons = buttons;
    }

    public List<CustomButton> getCustomButtons() {
        return customButtons;
    }
}
