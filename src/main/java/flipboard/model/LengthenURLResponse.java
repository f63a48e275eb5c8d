package flipboard.model;

/** A short URL and the long URL it stands for. */
public class LengthenURLResponse {
    public String shortURL;
    public String longURL;
}
