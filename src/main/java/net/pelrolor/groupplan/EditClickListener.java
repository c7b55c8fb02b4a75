/*
 * Declares a callback that receives a group's title and image path when an edit click is reported.
 */
package net.pelrolor.groupplan;

public interface EditClickListener {
    public void onEditClicked(String groupTitle, String imagePath);
}
