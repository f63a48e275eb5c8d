package flipboard.widget;

// Maps WidgetSizing.Size ordinals to switch case indices.
public final class WidgetSizeMappingAlt {
    /**
     * Constants other than Small and Large keep 0, matching no case.
     */
    public static final int[] $SwitchMap$flipboard$widget$WidgetSizing$Size = new int[WidgetSizing.Size.values().length];

    static {
        $SwitchMap$flipboard$widget$WidgetSizing$Size[WidgetSizing.Size.Small.ordinal()] = 1;
        $SwitchMap$flipboard$widget$WidgetSizing$Size[WidgetSizing.Size.Large.ordinal()] = 2;
    }
}
