/*
 * Fills two tables indexed by WidgetSize ordinal in the static initializer: one numbers Small 1
 * and Large 2, the other numbers them in reverse.
 */
package flipboard.widget;

// Maps BaseWidgetProvider.WidgetSize ordinals to switch case indices.
public final class WidgetSizeMapping {
    /**
     * Sized to the enum's value count, so each ordinal is a valid index; entries not set below
     * stay 0.
     */
    public static final int[] CASE_BY_SIZE = new int[BaseWidgetProvider.WidgetSize.values().length];
    public static final int[] REVERSED_CASE_BY_SIZE;

    static {
        CASE_BY_SIZE[BaseWidgetProvider.WidgetSize.Small.ordinal()] = 1;
        CASE_BY_SIZE[BaseWidgetProvider.WidgetSize.Large.ordinal()] = 2;
        REVERSED_CASE_BY_SIZE = new int[BaseWidgetProvider.WidgetSize.values().length];
        REVERSED_CASE_BY_SIZE[BaseWidgetProvider.WidgetSize.Large.ordinal()] = 1;
        REVERSED_CASE_BY_SIZE[BaseWidgetProvider.WidgetSize.Small.ordinal()] = 2;
    }
}
