package flipboard.model;

import java.util.List;

/** An item of a section's feed, as the server sends it. */
public class FeedItem {
    public String id;
    public String type;
    public List<FeedItem> items;
    public String title;
    public String authorDisplayName;
    public String authorUsername;
    /** URL of the item's image. */
    public String availableImage;
    /** URL of the author's image. */
    public String authorImage;
    public String sourceURL;
    public List<FeedItem> referredByItems;
    /** In seconds. */
    public long dateCreated;
    public int nsfw;
    public String service;
    public AdMetricValues adMetricValues;
    public Object flintAd;

    public static class AdMetricValues {
        public String like;
    }

    public boolean isGroup() {
        return "group".equals(type);
    }

    public boolean isStoryBoard() {
        return "storyboard".equals(type);
    }

    public boolean isAlbum() {
        return "album".equals(type);
    }

    public FeedItem getPrimaryItem() {
        return this;
    }
}
