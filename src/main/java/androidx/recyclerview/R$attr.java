/*
 * Declares one static int attribute resource ID for the recyclerview package.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130903253;
}
