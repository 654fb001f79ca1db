package cloud.eltalio.kanikaracakuranmp3;

/** Resource ids that classes outside the generated R read through one place. */
public final class AppResourceIds {
    private AppResourceIds() {
    }

    public static final class StyleableIds {
        /** ScrimInsetsFrameLayout's attributes; index 0 is the scrim drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
