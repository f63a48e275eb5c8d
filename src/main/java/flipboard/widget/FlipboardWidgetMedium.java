/*
 * Gives BaseWidgetProvider the medium widget's layouts: one chosen by size, and one sample layout
 * that is the same at every size.
 */
package flipboard.widget;

import android.content.Context;
import android.widget.RemoteViews;
import flipboard.app.R;

/** The medium widget; at the large size it shows the large layout. */
public class FlipboardWidgetMedium extends BaseWidgetProvider {
    @Override
    public RemoteViews createLayout(Context context, BaseWidgetProvider.WidgetSize size) {
        // Looks up the size's ordinal in WidgetSizeMapping.CASE_BY_SIZE; entry 2 picks
        // widget_large and every other value picks widget_medium.
        switch (WidgetSizeMapping.CASE_BY_SIZE[size.ordinal()]) {
            case 2:
                return new RemoteViews(context.getPackageName(), R.layout.widget_large);
            default:
                return new RemoteViews(context.getPackageName(), R.layout.widget_medium);
        }
    }

    @Override
    public RemoteViews createSampleLayout(Context context, BaseWidgetProvider.WidgetSize size) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_sample);
    }
}
