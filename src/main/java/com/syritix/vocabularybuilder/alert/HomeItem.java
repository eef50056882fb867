/*
 * Data for one home card: its level and section, view type, texts, progress, and completed and
 * unlocked flags stored as ints. It is Parcelable, so cards can be passed through Intents or
 * Bundles and rebuilt with every field in the same order. HomeCardAdapter binds it to a card and
 * uses its type as the view type.
 */
package com.syritix.vocabularybuilder.alert;

import android.os.Parcel;
import android.os.Parcelable;

public class HomeItem implements Parcelable {
    private int sectionId;
    private int levelNumber;
    /**
     * The adapter returns this as the view type and binds only values 1 and 2; it uses 10 for ads.
     */
    private int itemType;
    private String title;
    private String subtitle;
    private int progress;
    private int maxProgress;
    private String label;
    /**
     * Has no accessor here and is carried only through the parcel.
     */
    private boolean highlighted;
    /**
     * completed and unlocked are ints, and only exactly 1 counts as true in isCompleted and
     * isUnlocked, so 0, 2 or -1 all read as false.
     */
    private int completed;
    private int unlocked;
    /**
     * Defaults to true, so a card shows its progress bar unless told otherwise.
     */
    private boolean visible = true;

    public HomeItem() {

    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public void setLevelNumber(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed == 1;
    }

    public void setUnlocked(int unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isUnlocked() {
        return unlocked == 1;
    }



    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sectionId);
        dest.writeInt(this.levelNumber);
        dest.writeInt(this.itemType);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeInt(this.progress);
        dest.writeInt(this.maxProgress);
        dest.writeString(this.label);
        dest.writeByte(this.highlighted ? (byte) 1 : (byte) 0);
        dest.writeInt(this.completed);
        dest.writeInt(this.unlocked);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the same order writeToParcel uses; any byte other than 0 becomes true.
     */
    protected HomeItem(Parcel in) {
        this.sectionId = in.readInt();
        this.levelNumber = in.readInt();
        this.itemType = in.readInt();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.progress = in.readInt();
        this.maxProgress = in.readInt();
        this.label = in.readString();
        this.highlighted = in.readByte() != 0;
        this.completed = in.readInt();
        this.unlocked = in.readInt();
        this.visible = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild HomeItem objects and arrays from a
     * Parcel.
     */
    public static final Creator<HomeItem> CREATOR = new Creator<HomeItem>() {
        @Override
        public HomeItem createFromParcel(Parcel source) {
            return new HomeItem(source);
        }

        @Override
        public HomeItem[] newArray(int size) {
            return new HomeItem[size];
        }
    };
}
