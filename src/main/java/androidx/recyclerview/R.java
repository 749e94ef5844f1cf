package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {

        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollEnabled
         */
        public static int fastScrollEnabled = 0x7f030080;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalThumbDrawable
         */
        public static int fastScrollHorizontalThumbDrawable = 0x7f030081;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalTrackDrawable
         */
        public static int fastScrollHorizontalTrackDrawable = 0x7f030082;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalThumbDrawable
         */
        public static int fastScrollVerticalThumbDrawable = 0x7f030083;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalTrackDrawable
         */
        public static int fastScrollVerticalTrackDrawable = 0x7f030084;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_layoutManager
         */
        public static int layoutManager = 0x7f0300a4;
        public static int recyclerViewStyle = 0x7f0300d5;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_reverseLayout
         */
        public static int reverseLayout = 0x7f0300d6;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_spanCount
         */
        public static int spanCount = 0x7f0300e3;
        /**
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_stackFromEnd
         */
        public static int stackFromEnd = 0x7f0300e9;

        private attr() {
        }
    }

    public static final class dimen {

        public static int fastscroll_default_thickness = 0x7f06005a;
        public static int fastscroll_margin = 0x7f06005b;
        public static int fastscroll_minimum_range = 0x7f06005c;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f060064;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f060065;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f060066;

        private dimen() {
        }
    }

    public static final class id {

        public static int item_touch_helper_previous_elevation = 0x7f080064;

        private id() {
        }
    }

    /**
     * Attributes that can be used with a RecyclerView.
     *
     * <p>Includes the following declarations:
     * <ul>
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_android_orientation android:orientation}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_android_clipToPadding android:clipToPadding}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_android_descendantFocusability android:descendantFocusability}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollEnabled fastScrollEnabled}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalThumbDrawable fastScrollHorizontalThumbDrawable}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalTrackDrawable fastScrollHorizontalTrackDrawable}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalThumbDrawable fastScrollVerticalThumbDrawable}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalTrackDrawable fastScrollVerticalTrackDrawable}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_layoutManager layoutManager}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_reverseLayout reverseLayout}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_spanCount spanCount}
     * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_stackFromEnd stackFromEnd}
     * </ul>
     */
    public static final class styleable {
        private styleable() {
        }

        /**
         * Attributes that can be applied to a RecyclerView.
         *
         * <p>The list includes the following attributes:
         * <ul>
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_android_orientation android:orientation}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_android_clipToPadding android:clipToPadding}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_android_descendantFocusability android:descendantFocusability}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollEnabled fastScrollEnabled}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalThumbDrawable fastScrollHorizontalThumbDrawable}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalTrackDrawable fastScrollHorizontalTrackDrawable}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalThumbDrawable fastScrollVerticalThumbDrawable}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalTrackDrawable fastScrollVerticalTrackDrawable}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_layoutManager layoutManager}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_reverseLayout reverseLayout}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_spanCount spanCount}
         * <li>{@link androidx.recyclerview.R.styleable#RecyclerView_stackFromEnd stackFromEnd}
         * </ul>
         *
         * @see androidx.recyclerview.R.styleable#RecyclerView_android_orientation
         * @see androidx.recyclerview.R.styleable#RecyclerView_android_clipToPadding
         * @see androidx.recyclerview.R.styleable#RecyclerView_android_descendantFocusability
         * @see androidx.recyclerview.R.styleable#RecyclerView_fastScrollEnabled
         * @see androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalThumbDrawable
         * @see androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalTrackDrawable
         * @see androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalThumbDrawable
         * @see androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalTrackDrawable
         * @see androidx.recyclerview.R.styleable#RecyclerView_layoutManager
         * @see androidx.recyclerview.R.styleable#RecyclerView_reverseLayout
         * @see androidx.recyclerview.R.styleable#RecyclerView_spanCount
         * @see androidx.recyclerview.R.styleable#RecyclerView_stackFromEnd
         */
        public static int[] RecyclerView = {
                0x010100c4, 0x010100eb, 0x010100f1, 0x7f030080,
                0x7f030081, 0x7f030082, 0x7f030083, 0x7f030084,
                0x7f0300a4, 0x7f0300d6, 0x7f0300e3, 0x7f0300e9
        };
        /**
         * <p>This symbol is the offset where the android:clipToPadding
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:clipToPadding
         */
        public static int RecyclerView_android_clipToPadding = 1;
        /**
         * <p>This symbol is the offset where the android:descendantFocusability
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:descendantFocusability
         */
        public static int RecyclerView_android_descendantFocusability = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:orientation
         */
        public static int RecyclerView_android_orientation = 0;
        /**
         * @attr name fastScrollEnabled
         */
        public static int RecyclerView_fastScrollEnabled = 3;
        /**
         * @attr name fastScrollHorizontalThumbDrawable
         */
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /**
         * @attr name fastScrollHorizontalTrackDrawable
         */
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /**
         * @attr name fastScrollVerticalThumbDrawable
         */
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /**
         * @attr name fastScrollVerticalTrackDrawable
         */
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /**
         * @attr name layoutManager
         */
        public static int RecyclerView_layoutManager = 8;
        /**
         * <p>This symbol is the offset where the reverseLayout
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name reverseLayout
         */
        public static int RecyclerView_reverseLayout = 9;
        /**
         * <p>This symbol is the offset where the spanCount
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name spanCount
         */
        public static int RecyclerView_spanCount = 10;
        /**
         * <p>This symbol is the offset where the stackFromEnd
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name stackFromEnd
         */
        public static int RecyclerView_stackFromEnd = 11;
    }
}
