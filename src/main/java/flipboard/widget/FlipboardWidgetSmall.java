/*
 * Gives BaseWidgetProvider the small widget's layouts. Neither choice depends on size, and the
 * sample layout is the same one the medium widget uses.
 */
package flipboard.widget;

import android.content.Context;
import android.widget.RemoteViews;
import flipboard.app.R;

/** The small widget: the small layout at every size. */
public class FlipboardWidgetSmall extends BaseWidgetProvider {
    @Override
    public RemoteViews createLayout(Context context, BaseWidgetProvider.WidgetSize size) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_small);
    }

    @Override
    public RemoteViews createSampleLayout(Context context, BaseWidgetProvider.WidgetSize size) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_sample);
    }
}
