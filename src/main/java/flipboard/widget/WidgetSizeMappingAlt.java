/*
 * Builds only the forward table, numbering Small 1 and Large 2 by ordinal.
 */
package flipboard.widget;

// Maps BaseWidgetProvider.WidgetSize ordinals to switch case indices.
public final class WidgetSizeMappingAlt {
    /**
     * Entries not set below keep the default 0.
     */
    public static final int[] CASE_BY_SIZE = new int[BaseWidgetProvider.WidgetSize.values().length];

    static {
        CASE_BY_SIZE[BaseWidgetProvider.WidgetSize.Small.ordinal()] = 1;
        CASE_BY_SIZE[BaseWidgetProvider.WidgetSize.Large.ordinal()] = 2;
    }
}
