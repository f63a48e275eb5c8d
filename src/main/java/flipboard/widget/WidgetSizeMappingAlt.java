package flipboard.widget;

// Maps WidgetSizing.Size ordinals to switch case indices.
public final class WidgetSizeMappingAlt {
    /**
     * Constants other than Small and Large keep 0, matching no case.
     */
    public static final int[] $SwitchMap$flipboard$widget$WidgetSizing$Size = new int[BaseWidgetProvider.WidgetSize.values().length];

    static {
        $SwitchMap$flipboard$widget$WidgetSizing$Size[BaseWidgetProvider.WidgetSize.Small.ordinal()] = 1;
        $SwitchMap$flipboard$widget$WidgetSizing$Size[BaseWidgetProvider.WidgetSize.Large.ordinal()] = 2;
    }
}
