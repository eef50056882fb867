/*
 * Holds one drawer row's title and header flag; header starts false and the class offers no way to
 * change it.
 */
package com.syritix.vocabularybuilder;

public class DrawerItem {
    private boolean header;
    private String title;

    public DrawerItem() {
        header = false;
    }
    public boolean getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
}
