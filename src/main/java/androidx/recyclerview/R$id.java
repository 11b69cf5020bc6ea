/*
 * Declares one static int ID resource constant for the recyclerview package.
 */
package androidx.recyclerview;

public abstract class R$id {
    public static int item_touch_helper_previous_elevation = 2131230848;
}
