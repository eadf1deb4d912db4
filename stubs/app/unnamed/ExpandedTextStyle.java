package unnamed;

// Stand-in for the support library's big-text notification style.
public final class ExpandedTextStyle {
    public CharSequence bigText;
}
