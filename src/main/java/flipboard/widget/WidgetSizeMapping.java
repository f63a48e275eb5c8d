package flipboard.widget;

// Maps WidgetSizing.Size ordinals to switch case indices.
public final class WidgetSizeMapping {
    /**
     * Sized by values(); constants not listed keep 0 and reach no case.
     */
    public static final int[] $SwitchMap$flipboard$widget$WidgetSizing$Size = new int[BaseWidgetProvider.WidgetSize.values().length];
    public static final int[] $SwitchMap$flipboard$widget$WidgetSizing$Size$;

    static {
        $SwitchMap$flipboard$widget$WidgetSizing$Size[BaseWidgetProvider.WidgetSize.Small.ordinal()] = 1;
        $SwitchMap$flipboard$widget$WidgetSizing$Size[BaseWidgetProvider.WidgetSize.Large.ordinal()] = 2;
        // Numbered the other way round: Large is 1, Small is 2.
        $SwitchMap$flipboard$widget$WidgetSizing$Size$ = new int[BaseWidgetProvider.WidgetSize.values().length];
        $SwitchMap$flipboard$widget$WidgetSizing$Size$[BaseWidgetProvider.WidgetSize.Large.ordinal()] = 1;
        $SwitchMap$flipboard$widget$WidgetSizing$Size$[BaseWidgetProvider.WidgetSize.Small.ordinal()] = 2;
    }
}
