package me.yokeyword.fragmentation;

/**
 * Stand-in for the Fragmentation library (not served by any registry): only the builder that
 * MyApp calls. The stack-view bubble it configures is a developer aid, so install() keeps the
 * settings as the installed instance and shows nothing.
 */
public class Fragmentation {
    public static final int BUBBLE = 2;

    private static Fragmentation instance;
    private final int stackViewMode;
    private final boolean debug;

    private Fragmentation(int stackViewMode, boolean debug) {
        this.stackViewMode = stackViewMode;
        this.debug = debug;
    }

    public static FragmentationBuilder builder() {
        return new FragmentationBuilder();
    }

    public static class FragmentationBuilder {
        private int stackViewMode;
        private boolean debug;

        public FragmentationBuilder stackViewMode(int mode) {
            this.stackViewMode = mode;
            return this;
        }

        public FragmentationBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Fragmentation install() {
            instance = new Fragmentation(stackViewMode, debug);
            return instance;
        }
    }
}
