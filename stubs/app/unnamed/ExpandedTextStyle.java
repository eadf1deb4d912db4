// Stand-in for the support library's big-text notification style.
package unnamed;

public final class ExpandedTextStyle {
    public CharSequence bigText;
}
