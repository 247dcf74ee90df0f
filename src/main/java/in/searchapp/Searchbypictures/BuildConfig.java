package in.searchapp.Searchbypictures;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
