package expo.modules.backgroundbrowser;

public final class R {
    private R() {
    }
}
